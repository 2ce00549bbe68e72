/*
 * Part of the plain server stand-in (see StandInServer): five-in-a-row (id 1) at a full table.
 */
package standin;

class FiveGame extends Game {
}
