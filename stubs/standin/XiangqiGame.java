/*
 * Part of the plain server stand-in (see StandInServer): Chinese chess (ids 3 and 23) at a full table.
 */
package standin;

class XiangqiGame extends Game {
}
