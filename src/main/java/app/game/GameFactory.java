/*
 * Maps a numeric game type to a new game screen and, before returning it, records which table
 * layout that game uses. The layout number picks a table image name and one of two pairs of seat
 * offset arrays, which other code reads through the public static fields. An unknown type returns
 * null and leaves the layout as it was.
 */
package app.game;

import cardgame.GameSession;
import game.cards.GameScreen;
import game.chinaxq.XiangqiCanvas;
import game.ddz1.PlayScreen;
import game.fivechess.FiveChessBoard;
import game.mahjong.MahjongTable;
import game.cardgame.CardTable;

public final class GameFactory {

    public static String host = "lobby.example";
    public static String defaultHost = host;
    public static long timeoutMillis = 2000;
    public static String portSuffix = ":85";
    public static String servletPath = "/servlet/server.ServerServlet";
    public static String portPart = ":85";
    public static String serverUrl;
    /**
     * Four-entry seat offsets, paired index by index with yOffsets, used for every table type
     * except 2.
     */
    public static int[] xOffsets = new int[]{8, 32, 29, 11};
    public static int[] yOffsets = new int[]{21, 21, 0, 0};
    /**
     * Two-entry offsets used only for table type 2, which createGame sets for types 1, 3, 4, 5 and
     * 23.
     */
    public static int[] xOffsetsAlt = new int[]{8, 29};
    public static int[] yOffsetsAlt = new int[]{21, 0};
    /**
     * Point at one of the two offset pairs and stay null until setTableType first runs.
     */
    public static int[] xOffsetsActive;
    public static int[] yOffsetsActive;
    public static int level = 3;
    public static int tableType;
    public static int preselectedGameId = 3;
    public static String tableImageName;
    private GameFactory() {
    }
    public static final GameSession createGame(int type) {
        switch (type) {
            default:
                return null;
            case 1:
                setTableType(2);
                return new FiveChessBoard();
            // Types 3 and 23 share one case and get the same board.
            case 3:
            case 23:
                setTableType(2);
                return new XiangqiCanvas();
            case 5:
                setTableType(2);
                return new MahjongTable();

            case 4:
                setTableType(2);
                return new MahjongTable();
            case 6:
                setTableType(4);
                return new MahjongTable();
            case 7:
                setTableType(4);
                return new MahjongTable();
            case 8:
                setTableType(3);
                return new PlayScreen();
            case 9:
                setTableType(4);
                return new GameScreen();
            case 10:
                setTableType(4);
                return new CardTable();
        }
    }

    /**
     * Example: type 4 gives "table4.png" with the four-entry arrays, and type 2 gives "table2.png"
     * with the two-entry arrays. The active fields share the arrays rather than copying them, so
     * writing through xOffsetsActive changes the source array.
     */
    public static final void setTableType(int type) {
        tableType = type;
        tableImageName = "table" + tableType + ".png";
        if (tableType == 2) {
            xOffsetsActive = xOffsetsAlt;
            yOffsetsActive = yOffsetsAlt;
        } else {
            xOffsetsActive = xOffsets;
            yOffsetsActive = yOffsets;
        }
    }
}
