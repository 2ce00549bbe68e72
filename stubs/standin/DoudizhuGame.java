/*
 * Part of the plain server stand-in (see StandInServer): doudizhu (id 8) at a full table.
 */
package standin;

class DoudizhuGame extends Game {
}
