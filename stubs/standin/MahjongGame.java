/*
 * Part of the plain server stand-in (see StandInServer): mahjong (ids 4-7) at a full table.
 */
package standin;

class MahjongGame extends Game {
}
