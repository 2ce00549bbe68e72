/*
 * Part of the plain server stand-in (see StandInServer): the four-seat card games (ids 9 and 10) at a full table.
 */
package standin;

class CardsGame extends Game {
}
