/*
 * Draws and drives a full-screen tabbed menu canvas for a networked board and card game client,
 * kept as one static instance. Menu content is rebuilt by setMenu, setMode, setServerMenu and
 * setChatList, each replacing menuLists and resetting the selection, while the mode field records
 * which kind of list is shown. Key and pointer input move selectedItem, currentMenu and textScroll
 * and then repaint; paint draws the tab headers and drawList draws the rows of the current tab.
 * Activating an item goes through handleSelection, which checks modes 6 and 5 first, then the
 * item's text, then mode and index. It queues server requests, changes shared GameSession and
 * GameFactory state, or opens other screens.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import cardgame.BaseCanvas;
import cardgame.GameMidlet;
import cardgame.GameSession;

public final class GameMenu extends BaseCanvas {
  /**
   * Shown as the selectable items in mode 5; choosing one opens the chat input prefilled with that
   * phrase.
   */
  public static String[] chatPhrases={"您好"};
  /**
   * Picked by currentMenuItems when GameSession.state is -600.
   */
  private static final String[] mainItems = new String[]{
    "开始游戏", "用户注册", "设置", "帮助", "关于", "退出"
  };
  
   /**
    * Picked when state is -2 or -4.
    */
   private static final String[] postGameItems = new String[]{
    "继续游戏", "退回大厅", "同桌玩家","我的好友","我的黑名单", "在线玩家", "消息聊天记录",
     "聊天","帮助", "信息"};
   /**
    * Picked when a session exists and reports being seated and no earlier state test matched; the
    * only list offering 求和, 认输 and 悔棋.
    */
   private static final String[] seatedItems = new String[]{
  "继续游戏", "退回大厅","同桌玩家", "我的好友","我的黑名单", "在线玩家", "消息聊天记录", "与同桌聊天","求和","认输","悔棋", "信息", "帮助"};
  /**
   * Picked when there is no session or it is not seated.
   */
  private static final String[] roomItems = new String[]{
     "继续游戏", "退回大厅","同桌玩家","我的好友","我的黑名单", "在线玩家", "消息聊天记录", "与同桌聊天", "信息",
    "帮助"};
  /**
   * Picked when state is -5 or -6.
   */
  private static final String[] waitItems = new String[]{"退回大厅", "切换房间","我的好友","我的黑名单","在线玩家", "消息聊天记录", "与同室聊天", "帮助",
    "信息", "选择其它游戏", "退出游戏"};
  /**
   * One list per tab; tab headers are drawn across the top and only the current tab's rows below
   * them.
   */
  MenuList[] menuLists;
   /**
    * Number of characters cut from the front of the selected row's text when it is drawn; changed
    * by left and right only when there is one tab.
    */
   int textScroll;
   int selectedItem;
   int itemCount;
   /**
    * Recomputed from the font on each paint; 20 holds only until the first paint.
    */
   int rowHeight;
   int currentMenu;
   int menuCount;
   /**
    * screenWidth divided by menuCount; each method that builds tabs recomputes it.
    */
   int columnWidth;
  /**
   * -1 after reset, 0 room list, 1 server list, 2 online players, 3 friends, 4 table players, 5
   * chat phrases, 6 message log, 7 blacklist.
   */
  int mode=-1;
  /**
   * Added to the list length when asking for the next page of a player list.
   */
  public int listOffset=0;
  /**
   * Labels matched by text in handleSelection; 与其聊天 opens chat input, and the entries from 玩家信息
   * onward other than 消息聊天记录 map to sendAction types.
   */
  public static String[] playerItems={
    "玩家信息","继续游戏","与其聊天",
    "消息聊天记录","发起挑战","加为好友","删除好友","加入黑名单","从黑名单删除"};
  /**
   * Records the mode, picks the items and title for it and rebuilds the single tab; by default it
   * shows GameSession.roomItems titled with the literal after its first two characters.
   */
  public final void setMode(int mode){
    this.mode=mode;
    String title= "返回房间列表".substring(2), items[] =GameSession.roomItems;
    // Every mode above 1 lists friendItems, except mode 5, which lists chatPhrases. Mode 4's items
    // are ignored by setMenu.
    if(mode>1){
      items=GameSession.friendItems;
      if(mode==2) title= "在线玩家";
      else if(mode==3) title= "我的好友";
      else if(mode==7) title= "我的黑名单";
      else if(mode==4) title= "同桌玩家";
      else if(mode==5){
        title= "聊天常用语";
        items=chatPhrases;
      }
    }
    // setMenu creates a new tab titled 菜单, so setTitle must come after it.
    setMenu(items);
    setTitle(title);
    GameMidlet.refresh();
  }
   /**
    * getInstance makes sure instance is assigned before instance.reset is used on the next line.
    */
   public static final void showMainMenu() {
    GameMenu.getInstance().setTitle("菜单");
    instance.reset();
     GameMidlet.refresh();
  }

   /**
    * The checks are ordered: states -600, -2/-4 and -5/-6 win before the seated test, so a seated
    * player in state -2 still gets postGameItems.
    */
   final String[] currentMenuItems() {
    if (GameSession.state==-600) {
      return mainItems;
    } else if(GameSession.state==-2||GameSession.state==-4){
      return postGameItems;
    }else if(GameSession.state==-5||GameSession.state==-6){
      return waitItems;
    }else if (GameSession.session==null||!GameSession.session.isSeated()) {
      return roomItems;
    }
    return seatedItems;
  }

  public static final GameSession loadGame(){
    // session is cleared first, so a factory returning null leaves no game and makes this
    // return null.
    GameSession.session = null;
    GameSession.session = GameFactory.createGame(GameFactory.level);
    if (GameSession.session != null) {
        // load runs before begin, and settings are saved only once a game was created.
        GameSession.session.load();
        GameSession.session.begin();
        ScreenController.getInstance().saveSettings();
    }
    return GameSession.session;
  }
  /**
   * Built fresh on each 帮助 selection; the buffer starts at 500 characters and grows as needed.
   */
  private final String buildHelpText() {
    StringBuffer buffer;
    (buffer = new StringBuffer(500)).append("[简介]：\n"
    + "“小奥”联网棋牌系列游戏\n");

    buffer.append("[使用方法]:\n");
     buffer.append("1.第一次使用，进入游戏菜单，选中“用户注册”选项，注册后即可开始游戏了。\n");
    buffer.append("2.以后使用，进入游戏菜单，选中“开始游戏”选项，即可开始游戏。\n");
    buffer.append("3.进入游戏桌后，可自由选择对手开局。\n");

    buffer.append("4.菜单：按*键弹出主菜单；选中用户可弹用户菜单\n");
    buffer.append("5.聊天记录：查看我收到的消息或聊天记录\n");
    buffer.append("6.聊天：与棋牌友聊天；\n");
     buffer.append("7.设置：设置连接方式等\n");
    buffer.append("[操作方法/按键控制]:\n");

    buffer.append("1.用点触笔操作\n");
    buffer.append("2.按方向键或数字键(2/4/6/8)选择，按数字5确认，牌类按数字1选牌,5出牌,3取消所有选牌,0键与同桌/室聊天,#键查看消息\n");
    buffer.append("\n[详情查询]:http://games.example");

    return buffer.toString();
  }
   /**
    * The constructor stores itself in instance, so the new expression needs no assignment.
    */
   public static final GameMenu getInstance() {
    if (instance == null) {
      new GameMenu();
    }
    return instance;
  }
  /**
   * Any exception from init is swallowed, leaving the instance registered even if the menu was not
   * built.
   */
  private GameMenu(){
     this.currentMenu = 0;
     this.selectedItem = 0;
     this.menuCount = 0;
     this.itemCount = 0;
     this.columnWidth = 0;
     this.rowHeight = 20;
     this.textScroll = 0;
     instance=this;
     try{
      this.init();
    }catch(Exception ex) {}
  }
   public final int getSelectedIndex(){
    return this.selectedItem;
  }

   /**
    * Returns an empty string instead of throwing when currentMenu is outside menuLists.
    */
   public final String getItemText(int index){
    return this.currentMenu>=0 && this.currentMenu < this.menuLists.length? this.menuLists[this.currentMenu].getItem(index):"";
  }
   private final void init() throws Exception {
     this.setMenu(mainItems);
  }
  
   /**
    * Maps the pressed key to a game action, then moves the selection, switches tab, scrolls long
    * text or activates the selected item.
    */
   protected final void keyPressed(int keyCode) {
    int action=0;
    // getGameAction throws for key codes the device does not map; action then stays 0 unless a
    // digit or soft key below sets it.
    try {action = this.getGameAction(keyCode);} catch (Exception ex) {}
    // Digit keys and the left soft key (-6) override whatever getGameAction returned.
    switch(keyCode) {
    case Canvas.KEY_NUM2:
      action=Canvas.UP;
      break;
    case Canvas.KEY_NUM4:
      action=Canvas.LEFT;
      break;
    case Canvas.KEY_NUM6:
      action=Canvas.RIGHT;
      break;
    case Canvas.KEY_NUM8:
      action=Canvas.DOWN;
      break;
    case -6: // 左软键
    case Canvas.KEY_NUM5:
      action=Canvas.FIRE;
      break;
    case Canvas.KEY_POUND:
      // The # key opens the message log and sets no action of its own.
      if(GameMidlet.chatEnabled) GameSession.showMessageLog();
      break;
    default:
      break;
    }
    switch(action) {
      case Canvas.UP:
        // Size is read fresh because the list may have been rebuilt since the last paint; on an
        // empty list selectedItem becomes -1, which handleSelection ignores.
        this.itemCount = this.menuLists[this.currentMenu].size();
        --this.selectedItem;
        if(this.selectedItem < 0) {
          this.selectedItem = this.itemCount - 1;
        }

        this.repaint();
        this.serviceRepaints();
        break;
      case Canvas.LEFT:
        // With a single tab, left and right scroll the selected row's text instead of switching
        // tabs.
        if(this.menuCount == 1) {
          // ' 12. ' allows for the number prefix drawList adds. The step is characters per screen,
          // measured with an ideographic space, minus 3; a 176-pixel screen and a 12-pixel space
          // give 176/12-3 = 11 characters.
          if(defaultFont.stringWidth(" 12. " + this.getItemText(this.getSelectedIndex())) >= screenWidth) {
            this.textScroll -= screenWidth / defaultFont.stringWidth("\u3000") - 3;
          }

          if(this.textScroll < 0) {
            this.textScroll = 0;
          }

          this.repaint();
          this.serviceRepaints();
        } else {
          // Changing tab resets the selection to the first row of the new tab and wraps from the
          // first tab to the last.
          this.selectedItem = 0;
          --this.currentMenu;
          if(this.currentMenu < 0) {
            this.currentMenu = this.menuCount - 1;
          }

          this.repaint();
          this.serviceRepaints();
        }
        break;
      case Canvas.RIGHT:
        if(this.menuCount == 1) {
          if(defaultFont.stringWidth(" 12. " + this.getItemText(this.getSelectedIndex())) >= screenWidth) {
            this.textScroll += screenWidth / defaultFont.stringWidth("\u3000") - 3;
          }

          // Moving past three characters from the end wraps back to the start, so repeated right
          // presses cycle through the text.
          if(this.textScroll > this.getItemText(this.getSelectedIndex()).length() - 3) {
            this.textScroll = 0;
          }

          this.repaint();
          this.serviceRepaints();
        } else {
          this.selectedItem = 0;
          ++this.currentMenu;
          if(this.currentMenu >= this.menuCount) {
            this.currentMenu = 0;
          }

          this.repaint();
          this.serviceRepaints();
        }
        break;
      case Canvas.DOWN:
        this.itemCount = this.menuLists[this.currentMenu].size();
        ++this.selectedItem;
        if(this.selectedItem >= this.itemCount) {
          this.selectedItem = 0;
        }

        this.repaint();
        this.serviceRepaints();
        break;
      case Canvas.FIRE:
        this.handleSelection(null, null);
        break;
      default:
        break;
    }

  }
   /**
    * Draws each tab header; the current tab's rows are drawn before its header so the header stays
    * on top.
    */
   protected final void paint(Graphics g) {
    g.setFont(defaultFont);
    // Row height follows the font, and the row layout and the hit tests in pointerPressed use it.
    this.rowHeight = g.getFont().getHeight() + 2;

    for(byte index = 0; index < this.menuCount; ++index) {
      int width = this.columnWidth - 1;
      // The last tab takes the remaining width so the integer division in columnWidth leaves no
      // gap; with 176 pixels and 3 tabs columnWidth is 58 and the last tab is 176-116 = 60 wide.
      if(index == this.menuCount - 1) {
        width = screenWidth - index * this.columnWidth;
      }

      if(index == this.currentMenu) {
        this.drawList(g, this.menuLists[index]);
        g.setColor(0);
        g.drawRect(index * this.columnWidth, 0, width, this.rowHeight + 1);
        g.setColor(32, 114, 217);
        g.drawLine(index * this.columnWidth + 1, this.rowHeight + 1, index * this.columnWidth + width - 1, this.rowHeight + 1);
        g.setColor(255);
        g.fillRect(index * this.columnWidth + 1, 1, width - 1, this.rowHeight);
      } else {
        g.setColor(16777215);
        g.drawRect(index * this.columnWidth, 0, width, this.rowHeight + 1);
        g.fillRect(index * this.columnWidth + 1, 1, width - 1, this.rowHeight);
      }

      g.setColor(16711680);
      g.drawString(this.menuLists[index].getTitle(), index * this.columnWidth + 2, 2, Graphics.TOP | Graphics.LEFT);
    }

  }
   // 选中项超出屏幕时向下滚动: the first item that drawList draws
   private final int firstVisibleItem() {
    // The selected row's bottom edge is rowHeight*(selected+1)+5+rowHeight, and any part past
    // screenHeight scrolls by whole rows. With rowHeight 20 and screenHeight 208, selection 9
    // overflows by 17, giving 17/20+1 = 1, while selection 8 gives -3 and no scroll.
    int overflow = this.rowHeight * (this.selectedItem + 1) + 5 + this.rowHeight - screenHeight;
    return overflow > 0 ? overflow / this.rowHeight + 1 : 0;
  }
   /**
    * Fills the list area, draws the scroll track with end markers at the right edge and a bar for
    * the selection, then up to itemCount rows starting at firstVisibleItem.
    */
   private final void drawList(Graphics g, MenuList list) {
    this.itemCount = list.size();
    g.setColor(32, 114, 217);
    g.fillRect(0, this.rowHeight + 2, screenWidth, screenHeight - this.rowHeight);
    g.setColor(16777215);
    g.fillRect(screenWidth - 4, this.rowHeight + 3, 2, screenHeight - this.rowHeight);
    g.fillRect(screenWidth - 5, this.rowHeight + 5, 4, 1);
    g.fillRect(screenWidth - 6, this.rowHeight + 6, 6, 2);
    g.fillRect(screenWidth - 5, screenHeight - 4, 4, 1);
    g.fillRect(screenWidth - 6, screenHeight - 6, 6, 2);
    // An empty list keeps the background and track but skips the bar and rows, which also keeps
    // the division below from running with zero items.
    if(this.itemCount <= 0) {
        return;
    }
    // The track is split evenly among items and the bar moves one slice per index; with
    // screenHeight 208, rowHeight 20 and 5 items each slice is 175/5 = 35, and selection 2 puts
    // the bar top at 20+10+70 = 100.
    int barHeight = (screenHeight - this.rowHeight - 13) / this.itemCount;
    int barTop = this.rowHeight + 10 + this.selectedItem * barHeight;
    g.setColor(14748493);
    g.fillRect(screenWidth - 5, barTop, 4, barHeight);
    g.setColor(16777215);
    int firstVisible = firstVisibleItem();

    for(int row = 0; row < this.itemCount; ++row) {
        // Rows are fetched from the first visible index, so row numbers and the selection test use
        // row + firstVisible.
        String item = list.getItem(row + firstVisible);
        int y = this.rowHeight * (row + 1) + 5;
        String shown;
        if(row + firstVisible == this.selectedItem) {
            if(firstVisible > 0) {
                y = this.rowHeight * (this.selectedItem - firstVisible + 1) + 5;
            }

            g.setColor(0);
            g.drawRect(1, y - 2, screenWidth - 10, this.rowHeight + 1);
            g.setColor(16777215);
            g.fillRect(2, y - 1, screenWidth - 11, this.rowHeight);
            g.setColor(32, 114, 217);
            shown = item;
            // The text offset applies only to the selected row and only while it falls inside the
            // text.
            if(this.textScroll > 0 && this.textScroll < item.length()) {
                shown = item.substring(this.textScroll);
            }
        } else {
            g.setColor(16777215);
            shown = item;
        }

        // Empty entries are left undrawn; labels are numbered from 1 by their absolute index.
        if(!shown.equals("")) {
            g.drawString((row + firstVisible + 1) + "." + shown, 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    g.setColor(32, 114, 217);
  }
  
   /**
    * The parameters are unused. Text is matched before the mode checks, so text rows such as 退出
    * and 选择其它游戏 in the server lists are handled by their labels, and most branches return once
    * handled.
    */
   public final void handleSelection(Command command, Displayable displayable) {
    String text;
    int index;
     if((index = this.getSelectedIndex()) < 0) {
      return;
    }
     text = this.getItemText(index);
     // Row 0 in mode 6 is 继续游戏 and falls through to the text checks.
     if(mode==6&&index>0){ //发送者id|消息内容
      String uid;
      // Rows from setChatList hold the message at 0 and the sender id at 1; a message from another
      // user sets peerId and opens a reply form with code 13, while one with no sender or from the
      // user only shows the text.
      if((uid=menuLists[0].getRow(index)[1])!=null&&!uid.equals(GameMidlet.userId)){
        ScreenController.peerId=uid;
        ScreenController.getInstance().showForm("聊天","确定","返回", text, 13);
      }else{
        ScreenController.getInstance().showAlert("消息内容", text, this);
      }
      return;
    }else if(mode==5){
      // The chosen phrase prefills an editable field limited to 100 characters.
      ScreenController.getInstance().showChat(new TextField("输入内容", text, 100, TextField.ANY));
      return;
    }
    if("开始游戏".equals(text)) {
      ScreenController.getInstance().showLogin();
      return;
    }
    if("用户注册".equals(text)) {
      ScreenController.getInstance().showRegister();
      return;
    }
    if("设置".equals(text)) {
      ScreenController.getInstance().showSettings();
      return;
    }
    if("帮助".equals(text)) {
       ScreenController.showAlert("帮助信息", this.buildHelpText(), this);
      return;
    }

    if("关于".equals(text)) {
       ScreenController.showAlert("关于", "“小奥”联网棋牌游戏系列V" + GameMidlet.version+(GameMidlet.useWap?"cmwap":"")+" 示例科技公司(games.example)版权所有", this);
      return;
    }

    if("退出".equals(text)){
      GameSession.exit();
     return;
    }
    if("求和".equals(text)){
        // Asks for confirmation with code 7 instead of sending anything here.
        ScreenController.getInstance().showConfirm("您确认求和吗？", 7);
       return;
    }
    if("悔棋".equals(text)){
       // Undo is requested without confirmation and the game screen is shown at once.
       BaseCanvas.getConnection().enqueue("28&req=1");
       GameSession.showGame(true);
       return;
    }
    if("认输".equals(text)){
       ScreenController.getInstance().showConfirm("您确认要认输吗？", 8);
       return;
    }
    if("继续游戏".equals(text)) {
       GameSession.showGame(true);
       return;
    }
    
    // Also catches every label ending in 聊天, such as 与同桌聊天, 与同室聊天 and 与其聊天; 消息聊天记录 ends otherwise
    // and is handled further down.
    if("聊天".equals(text)||text.endsWith("聊天")) {
      ScreenController.getInstance().showChatInput();
      return;
    }
    
    if("请稍等".equals(text)) {
       showMainMenu();
       return;
    }
    if("更多房间".equals(text)) {
      // The next page starts at startRoomId plus the number of room rows shown. For example, startRoomId
      // 0 and 13 entries give startroomid 10.
      BaseCanvas.getConnection().enqueue("21&gameid="+GameSession.gameTypeId
                          +"&bishaiflag="+GameSession.bishaiFlag
      +"&startroomid="+(GameSession.startRoomId+GameSession.roomItems.length-3));
      // The room list is reset to allRoomItems and redrawn as mode 0.
      GameSession.roomItems=GameSession.allRoomItems;
      this.setMode(0);
      return;
    }
    if("选择其它游戏".equals(text)||"退出游戏".equals(text)) {
      // The connection is stopped before either quitting or reconnecting in mode 3 with no saved
      // query.
      BaseCanvas.getConnection().stop();
      if("退出游戏".equals(text)){
        GameMidlet.instance.quit();
      } else {
        ConnectingScreen.mode=3;
        ConnectingScreen.savedQuery=null;
        ConnectingScreen.showConnecting("", "");
      }
      return;
    }

    if("在线玩家".equals(text)) {
      // Each list request uses the same type number as the mode it switches to, and 更多... later
      // sends that mode back as type.
      GameSession.friendItems=GameSession.allRoomItems;
      BaseCanvas.getConnection().enqueue("23&type=2");
      setMode(2);
      return;
    }
    if("我的好友".equals(text)) {
      GameSession.friendItems=GameSession.allRoomItems;
      BaseCanvas.getConnection().enqueue("23&type=3");
      setMode(3);
      return;
    }
    if("我的黑名单".equals(text)) {
      GameSession.friendItems=GameSession.allRoomItems;
      BaseCanvas.getConnection().enqueue("23&type=7");
      setMode(7);
      return;
    }
    if("同桌玩家".equals(text)) {
      setMode(4);
      return;
    }
     // Requests the room list from startRoomId again and shows it as mode 0.
     if("切换房间".equals(text)||"返回房间列表".equals(text)) {
      BaseCanvas.getConnection().enqueue("21&bishaiflag="
                          +GameSession.bishaiFlag
      +"&startroomid="+GameSession.startRoomId
      +"&gameid="+GameSession.gameTypeId);
      this.setMode(0);
      return;
    }
    // The last three entries of roomItems are not rooms. Only indices before them select a room,
    // offset by startRoomId.
    if(mode==0&&index<GameSession.roomItems.length-3) {// room list
      GameSession.enterRoom(index+GameSession.startRoomId);
      return;
    }
    if(mode==1){ //server list
      if(index<0) return;
      // Three tabs means the category layout from setServerMenu, whose rows are [label, game id];
      // the game id is sent as pid in the saved connect query for mode 4.
      if(menuLists.length>2){
        String[] items;
        if((items=menuLists[currentMenu].getRow(selectedItem))!=null&&items.length>1){
          ConnectingScreen.mode=4;
          ConnectingScreen.savedQuery="2&uid="+ResponseParser.encodeParam(GameMidlet.userId)+"&uname="+ResponseParser.encodeParam(GameSession.userName)+"&v="+GameMidlet.version
          +"&pid="+items[1]
          +"&uiv="+GameSession.uiv;
          ConnectingScreen.showConnecting("", "");
        }
        return;
      }
      // In the two-tab layout the second tab holds board messages, which are only displayed.
      if(currentMenu>0){
        ScreenController.showAlert("消息", this.getItemText(getSelectedIndex()), this);
        return;
      }
      GameSession.roomItems=GameSession.allRoomItems;
      String[] items;
      // Game rows carry six fields: label, game id, flag, server address and two ports; the first
      // port is kept in portPart and the second is used in serverUrl. Shorter rows do nothing
      // here.
      if((items=this.menuLists[0].getRow(selectedItem))!=null&&items.length>=6){
        // A non-numeric id or flag throws NumberFormatException out of this method.
        GameSession.gameTypeId=Integer.parseInt(items[1]);
        GameFactory.level=GameSession.gameTypeId;
        // The game is loaded before any connection settings change, so an unknown id leaves them
        // as they were.
        if(loadGame()==null){
          ScreenController.getInstance()
          .showMessage("错误", "此游戏未安装！请下载对应版本！",
          GameMenu.getInstance(), false);
          return;
        }
        GameSession.bishaiFlag=Integer.parseInt(items[2]);
        GameFactory.defaultHost=items[3];
        GameFactory.portPart=":"+items[4];
        GameFactory.serverUrl="socket://"+items[3]+":"+items[5];
        ScreenController.getInstance().showBusy("正登录["+items[0]+"]服务器...");
        BaseCanvas.getConnection().setPrior(true);
        BaseCanvas.getConnection().start();
      }
      return;
    }
    if("退回大厅".equals(text)) {
      if(GameSession.session==null) return;
      // Leaving during play while score is above -5 needs confirmation, code 11.
      if(GameSession.state>0&&GameSession.score>-5){
         ScreenController.getInstance().showConfirm("此时返回大厅将被罚分！"
         +"您可以在本局结束后正常返回，确认"+"现在回大厅吗？", 11);
        return;
      }else if(GameSession.state>-5){
        GameSession.leaveRoom();
      }
      GameSession.showGame(true);
      return;
    }
    if("信息".equals(text)) {
      if(GameSession.session==null) return;
      // Totals above 10000 bytes are shown in thousands by integer division; 25600 total and 4100
      // sent show 25K, 4K sent and 21K received.
      long r=BaseCanvas.getConnection().getTotalBytes();
      long s=BaseCanvas.getConnection().getSentBytes();
      String si;
      if(r>10000){
        si=(r/1000)+"K字节,其中：发出"+(s/1000)+"K/收到"+(r/1000-s/1000)+"K";
      }else{
        si=r+"字节,其中：发出"+s+"/收到"+(r-s);
      }
      si="XO号："+GameMidlet.userId+"\n用户名："+GameSession.userName+
      "\n分数："+GameSession.totalScore+"\n级别："+GameSession.level+
      "\n本次时间："+BaseCanvas.getConnection().getElapsedTime()+",内部总流量："+si;
       // The alert returns to the game session rather than to this menu.
       ScreenController.showAlert("信息", si, GameSession.session);
    }
    if("玩家信息".equals(text)){
       sendAction(0);
       return;
    }
    if("发起挑战".equals(text)){
       sendAction(1);
       return;
    }
    if("加为好友".equals(text)){
       sendAction(2);
       return;
    }
    if("删除好友".equals(text)){
       sendAction(3);
       return;
    }
    if("加入黑名单".equals(text)){
       sendAction(7);
       return;
    }
    if("从黑名单删除".equals(text)){
       sendAction(8);
       return;
    }
    if("消息聊天记录".equals(text)){
      if(GameSession.session==null) return;
      GameSession.showMessageLog();
      return;
    }
    // In player lists only rows after the first act here.
    if(mode>=2&&index>0){
      if(GameSession.session==null) return;
      if("更多...".equals(text)){
        // The next page starts at listOffset plus the list length minus 2; with listOffset 0 and
        // 12 entries start is 10.
        BaseCanvas.getConnection().enqueue("23&start="
            +(listOffset+GameSession.friendItems.length-2)+"&type="+mode);
        this.setMode(this.mode);
        return;
      }else if(this.mode==4){ //玩家中选择
        // Table rows are shifted by one because setMenu puts 继续游戏 first, so row 1 is seat 0.
        String playerId=GameSession.playerIds[index-1];
        if(index>0&&index<=GameSession.playerCount&&playerId!=null&&playerId.length()>0)
          GameSession.showPlayerMenu(playerId, GameSession.playerNames[index-1]);
      }else{
        // friendIds is read at the same index as friendItems.
        GameSession.showPlayerMenu(GameSession.friendIds[index], GameSession.friendItems[index]);
      }
    }


  }
  
   /**
    * Maps a tap to a tab header, a row or the scroll arrows; a tap that leaves the current tab
    * unchanged also activates the selection.
    */
   protected final void pointerPressed(int x, int y) {
    int buttonIndex = x / this.columnWidth;
    if(buttonIndex >= this.menuCount) {
      buttonIndex = this.menuCount - 1;
    }
    // Taking 6 off y lines taps up with rows drawn at rowHeight*(row+1)+5; a result below 1 means
    // the header band.
    int rowIndex = (y - 6) / this.rowHeight;
    this.itemCount = this.menuLists[this.currentMenu].size();
    int previousMenu = this.currentMenu;
    if(rowIndex < 1) {
      this.selectedItem = 0;
      this.currentMenu = buttonIndex;
      this.repaint();
      this.serviceRepaints();
    } else if(x < screenWidth - 5) {
      // Rows are drawn from the first visible item, as drawList scrolls to the selected one.
      rowIndex += firstVisibleItem();
      if(rowIndex > this.itemCount) {
        return;
      }
      // With no scrolling, y 50 and rowHeight 20 give row 2 and select index 1.
      this.selectedItem = rowIndex - 1;
      this.repaint();
      this.serviceRepaints();
    } else if(x > screenWidth - 6 && y < this.rowHeight + 8) {
      // The top of the right-edge strip steps the selection up and the bottom steps it down,
      // wrapping like the keys.
      --this.selectedItem;
      if(this.selectedItem < 0) {
        this.selectedItem = this.itemCount - 1;
      }
      this.repaint();
      this.serviceRepaints();
    } else if(x > screenWidth - 6 && y > screenHeight - 6) {
      ++this.selectedItem;
      if(this.selectedItem >= this.itemCount) {
        this.selectedItem = 0;
      }

      this.repaint();
      this.serviceRepaints();
    }
    // Tapping the header of the tab already shown selects its first row and activates it too.
    if(previousMenu == this.currentMenu) {
      this.handleSelection(null, null);
    }

  }
   /**
    * Only the first tab's title changes, and no repaint is triggered here.
    */
   public final void setTitle(String title) {
    if(this.menuLists != null && this.menuLists[0] != null) {
      this.menuLists[0].setTitle(title);
    }

  }
  
   public static GameMenu instance=null;



   /**
    * Replaces all tabs with one message log in mode 6; row 0 is 继续游戏 with no sender, followed by
    * messages in reverse vector order.
    */
   public final void setChatList(Vector msgs) {
     this.mode=6;
    GameSession.refreshNeeded = false;
    this.currentMenu = 0;
    this.selectedItem = 0;
    this.textScroll = 0;
    this.menuLists = new MenuList[1];
    this.menuLists[0] = new MenuList("消息聊天记录");
    this.menuLists[0].addRow(new String[]{"继续游戏", null});
    // 发送者id|消息内容
    for(int i=msgs.size()-1;i>=0;--i) {
      String[] sp;
      String temp=(String)msgs.elementAt(i);
      // Only the first '|' splits, so 1001|hi|x gives text hi|x and sender 1001. Without a '|',
      // indexOf is -1, so the whole string is the text and the sender stays null, as it does when
      // '|' is first.
      int ind=temp.indexOf("|");
      (sp=new String[2])[0]=temp.substring(ind+1);
      if(ind>0){
        sp[1]=temp.substring(0, ind);
      }
      this.menuLists[0].addRow(sp);
    }
    this.menuCount = this.menuLists.length;
    this.columnWidth = screenWidth / this.menuCount;
    GameMidlet.refresh();
  }
  
   /**
    * Sends a type-coded request about targetUserId from this user, then returns to the game view;
    * with no session nothing is sent.
    */
   final void sendAction(int type) {
    if(GameSession.session==null) return;
    BaseCanvas.getConnection().enqueue("24&type="+type+"&touid="+GameSession.targetUserId+"&fromuid="+GameMidlet.userId);
    GameSession.showGame(true);
  }
  
   /**
    * Clears the target user and rebuilds from the state-based list; mode is reset first because
    * setMenu treats mode 4 specially.
    */
   public final void reset(){
    GameSession.targetUserId = null;
    mode=-1;
    this.setMenu(this.currentMenuItems());
  }

   /**
    * Builds the server menu in mode 1. Without a gameid parameter it makes three category tabs of
    * [label, game id] rows; with one it makes a tab of six-field server rows and a second tab of
    * ';'-separated board messages.
    */
   public final void setServerMenu(ResponseParser rp) {
    this.mode=1;
    this.selectedItem=0;
    this.currentMenu=0;
    this.textScroll=0;
    String gameId1;
    if ((gameId1 = rp.getParam("gameid")) == null || "".equals(gameId1)) {
      this.menuLists = new MenuList[3];
      this.menuLists[0] = new MenuList("棋类");
      this.menuLists[1] = new MenuList("牌类");
      this.menuLists[2] = new MenuList("休闲");
      GameSession.uiv=rp.getParam("uiv");
      String[] sp;
      // The _type parameter is used directly as the tab index, so it must be 0, 1 or 2.
      for(int i = 0; i < rp.getIntParam("glen"); ++i) {
        (sp = new String[2])[0] = rp.getParam("g" + i + "_name")+"["+rp.getParam("g" + i + "_count")+"]";
        int ii;
         sp[1] = "" + (ii=rp.getIntParam("g"+i));
         int ty=rp.getIntParam("g"+i+"_type");
         // The game matching preselectedGameId is preselected. Its row index is the tab size before
         // adding it.
         if(GameFactory.preselectedGameId==ii){
           currentMenu=ty;
           selectedItem=menuLists[ty].size();
         }
        this.menuLists[ty].addRow(sp);
      }
      sp = new String[]{"退出", ""};
      // 退出 is added only to the first tab.
      this.menuLists[0].addRow(sp);
    }else{
      this.menuLists = new MenuList[2];

      this.menuLists[0] = new MenuList(rp.getParam("gamecname")+"["+rp.getParam("gcount")+"]");

      String[] sp;
      for(int i = 0; i < rp.getIntParam("glen"); ++i) {
        (sp = new String[6])[0] = rp.getParam("g" + i + "_name")+"["+rp.getParam("g" + i + "_count")+"]";
        sp[1]=rp.getParam("g"+i);
        sp[2]=rp.getParam("g" + i + "_bishaiflag");
        sp[3]=rp.getParam("g" + i + "_serverip");
        sp[4]=rp.getParam("g" + i + "_p1");
        sp[5]=rp.getParam("g" + i + "_p2");
        this.menuLists[0].addRow(sp);
      }
      // These one-field rows are matched by text in handleSelection.
      sp = new String[]{"选择其它游戏"};
      this.menuLists[0].addRow(sp);
      sp = new String[]{"退出"};
      this.menuLists[0].addRow(sp);
      
      Vector vtemp=ResponseParser.split(rp.getParam("bbs"),';');
      this.menuLists[1] =new MenuList("消息["+vtemp.size()+"]");
      for(int i=0;i<vtemp.size();i++){
        this.menuLists[1].addItem((String)vtemp.elementAt(i));
      }
    }
    this.menuCount = this.menuLists.length;
    this.columnWidth = screenWidth / this.menuCount;
    GameMidlet.refresh();
  }
  
   /**
    * Always rebuilds a single tab titled 菜单 and resets selection, tab and scroll.
    */
   public final void setMenu(String[] items) {
    this.menuLists = new MenuList[1];
    this.menuCount = this.menuLists.length;
    this.columnWidth = screenWidth / this.menuCount;
    this.menuLists[0] = new MenuList("菜单");
    this.selectedItem = 0;
    this.currentMenu = 0;
    this.textScroll = 0;
    // Mode 4 ignores items and lists the table seats after 继续游戏, marking empty seats 空 and the
    // user's own seat 我; playerIds must be at least as long as playerNames.
    if(this.mode==4){
      this.menuLists[0].addItem("继续游戏");
      for (int i=0; i<GameSession.playerNames.length;++i) {
        String temp;
        if((temp=GameSession.playerNames[i])==null||temp.length()==0){
          temp="(空)";
        }
        if(GameMidlet.userId.equals(GameSession.playerIds[i])){
          temp=temp+"(我)";
        }
        this.menuLists[0].addItem(temp);
      }
      return;
    }
    // Null and blank items are skipped, so row indices shift when the array holds such entries.
    for(int i = 0; i < items.length; ++i) {
      if(items[i]!=null&&items[i].trim().length()>0)
      this.menuLists[0].addItem(items[i]);
    }

  }
}
