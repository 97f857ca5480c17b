package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import telvavio.Midlet;

public final class Navigator implements CommandListener {
	
	private static Navigator instance;
	
	public static boolean loaded = false;
	
	private static int optionIndex;

	private static boolean saveDirty;
	
	private static boolean skipIntro;
	
	private static String skinName;
	
	private static String playerName;
	
	private static boolean soundDefaultOff;
	private static boolean soundNotPresent;
	
	private static String[] appInfo = new String[3];
	
	/** Per menu: [0] title text, [1] type, [2] header icon, [3] left softkey, [4] right softkey */
	protected static byte[][] menuTable;
	
	/** Per item: [0] text, [1] icon, [2] action, [3] argument, [4] visible, [5] visibility condition */
	protected static byte[][][] menuItems;
	
	protected static byte[] fontSizes;
	
	protected static byte[][] fontMap;
	
	private static long timerStart;
	private static int timeoutMs;
	/** Loading screen currently shown, -1 if none */
	private static int pendingAction = -1;
	private static int elapsedMs;
	private static int frameCount;
	
	/** Mode of the navigator */
	public static int menuMode;
	
	private static int menuStep;
	public static int currentMenu = 6;

	public static int cursorIndex;
	private static int soundCursor;

	private static int scrollOffset;
	public static int scrollPos;
	
	private static byte[] lastSelected;
	private static byte[] savedCursor;
	
	private static int[] itemWidths;
	
	private static boolean screenDirty;

	public static int itemY;
	private static int itemBottom;
	public static int itemHeight;
	private static int maxScroll;
	private static boolean scrollingUp;
	private static boolean canScrollDown;
	
	private static boolean okEnabled;
	private static boolean cancelEnabled;
	
	private static byte[][] subItems;

	private static int nextMode;

	private static int transitionTimer;
	
	private static String[] highscoreNames;
	private static String[] highscoreScores;
	
	private static String[][] highscoreNamesTable;
	private static int[][] highscoreTable;
	
	private static int candidateTableA;
	private static int candidateRowA;
	
	private static int candidateTableB;
	private static int candidateRowB;
	
	private static int candidateTableC;
	private static int candidateRowC;
	
	private static int caseMode = 0;
	private static int caseModeIndex = 0;
	
	private static int cursorPos;
	private static int lastCharPos;
	private static StringBuffer nameBuffer;
	
	private static String lastNameText;
	
	private static int textStartX;
	public static int bottomY;
	private static int topY;
	private static int menuTop;
	
	public static int headerHeight;
	public static int textY;
	
	public static int lineHeight;
	
	private static int screenRight;
	
	private static String overlayMessage;
	
	private static int iconIndex;
	private static int iconFrame;
	private static boolean iconMirror;
	// horizontal scrolling of the title [0] and of the selected item [1]
	private static final int[][] overlayRects = new int[2][6];
	
	private static int[] settings;

	private static volatile boolean overlayShown;
	private static int overlayFrames;
	
	private static boolean menuShown = false;
	
	private static long gameStartTime;
	private static int elapsedTime;
	
	private static SoundPlayer soundPlayer;
	private static Navigator unusedInstanceGuard;
	private static Font menuFont = Display2.defaultFont;
	
	private static int caretTimer;
	private static char currentChar;
	
	private static int charIndex;
	private static int lastKeyGroup;
	private static char[][] keyChars = new char[][]{
		{ '0' },
		{ '_', '1' },
		{ 'a', 'b', 'c', '2' },
		{ 'd', 'e', 'f', '3'},
		{'g', 'h', 'i', '4'},
		{'j', 'k', 'l', '5'},
		{'m', 'n', 'o', '6'},
		{'p', 'q', 'r', 's', '7'},
		{'t', 'u', 'v', '8'},
		{'w', 'x', 'y', 'z', '9'}
	};
	
	private static int scrollRate = 98;
	private static int pointerY;

	private static TextBox textBox;
	private static Command okCommand;
	private static Command cancelCommand;
	
	private static boolean hasHighscoreA;
	private static boolean hasHighscoreB;
	private static boolean hasHighscoreC;

	private static boolean settingsChanged;

	private static int rankA;
	private static int rankB;
	private static int rankC;
	
	public static int contentWidth;
	public static int contentHeight;

	private static boolean drawHud = true;
	
	private Navigator() {
	}
	
	public static void init() {
		instance = new Navigator();
		Thread t = new Thread(new Display2());
		t.start();
	}
	
	public static void pause() {
		if(Display2.active) {
			showMessage(132);
			Resources.saveAllRecords();
			stopSound();
			Display2.active = false;
		}
	}
	
	protected static final void render(final Graphics g) {
		if(overlayShown) {
			g.setColor(0xff0094ff);
			g.fillRect(0, 0, Display2.width, Display2.height);
			
			++overlayFrames;
			if(overlayMessage != null) {
				drawOutlinedText(g, Display2.smallFont, 0xffffa800, overlayMessage, 5, Display2.height - Display2.footerHeight - 5, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		
		switch(menuMode) {
		case 0: {
			g.setColor(menuStep < 13 ? 0xffffffff : 0xff0094ff);
			g.fillRect(0, 0, Display2.width, Display2.height);
			
			if(pendingAction >= 0 && pendingAction <= 3) {
				if(pendingAction == 3) {
					GameState.centerLogo();
				}
				int group = mapLevel(pendingAction);
				if(Resources.isLoaded(group)) {
					Display2.drawSprite(group, Display2.width >> 1, Display2.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			boolean showProgress = (menuStep == 11 ||
									menuStep == 12 ||
									menuStep == 13) && !overlayShown;
			if(menuStep >= 2 && menuStep <= 5 && !showProgress) {
				int bw = Display2.width * 819 >> 10;
				int bh = Display2.height * 20 >> 10;
				final int bx = Display2.width * 102 >> 10;
				final int by = Display2.height * 1000 >> 10;
				int pw = Display2.width * 798 >> 10;
				int ph = Display2.height * 20 >> 10;
				
				if((bw & 1) != 0) {
					bw -= 1;
				}
				if((bh & 1) != 0) {
					bh -= 1;
				}
				if((pw & 1) != 0) {
					pw -= 1;
				}
				if((ph & 1) != 0) {
					ph -= 1;
				}
				
				if(bw - pw < 2) {
					pw = bw - 2;
				}
				if(bh - ph < 2) {
					ph = bh - 2;
				}
				if(bh < 4) {
					bh = 4;
					ph = 2;
				}
				
				final int px = bx + (bw - pw >> 1);
				final int py = by + (bh - ph >> 1);
				
				// loading progress bar
				final int progressW = (pw << 10) / scrollRate * pointerY >> 10;
				
				g.setColor(0xff012d77);
				g.fillRect(bx, by, bw, bh);
				g.setColor(0xffa5e1ff);
				g.fillRect(px, py, progressW, ph);
			} else if(showProgress) {
				int hintY = Display2.getScreenHeight() - Display2.smallFont.getHeight() - 5;
				g.setFont(Display2.smallFont);
				Licensing.drawNotice(g, Resources.getText(154), Display2.getScreenWidth() >> 1, hintY, Graphics.HCENTER | Graphics.TOP, 0xfffe9b26, 0);
			}
			++frameCount;
			break;
		}
		case 1: {
			int group = currentMenu;
			
			g.setColor(0xff0094ff);
			g.fillRect(0, 0, Display2.width, Display2.height);
			
			byte itemType = menuTable[group][1];
			byte[] menuInfo = menuTable[group];
			byte[][] menuItems = Navigator.getItemList(group);
			
			if(menuItems != null) {
				int length = menuItems.length;
				GameState.drawScreen(g, group, cursorIndex, 4, textY - 4);
				
				Particles.draw(g);
				
				// icon at the bottom of the header
				if(iconIndex >= 0) {
					int iconY = getHeaderBottom() - Resources.getHeight(iconIndex) - 4;
					int iconX;
					if(iconMirror) {
						iconX = 4;
					} else {
						iconX = Display2.width - Resources.getWidth2(iconIndex) - 4;
					}
					
					g.drawImage(Resources.getImage(iconIndex), iconX, iconY, Graphics.TOP | Graphics.LEFT);
				}
				
				g.setColor(0xffa5e1ff);
				g.setColor(0xffa5e1ff);
				
				int finalIndex = getItemIconId(group);
				// if there is a header icon, draw it and move the title over
				int headerX = 2;
				byte iconByte = menuInfo[2];
				if(iconByte > 0) {
					headerX += Resources.getWidth2(iconByte) + 1;
					drawFontText(iconByte, 2, 2);
				}
				// title at the top
				if(finalIndex != -1) {
					if(overlayRects[0][0] != 0) {
						headerX = Display2.width - advanceAnimation(overlayRects[0]);
					}
					drawOutlinedText(g, Display2.titleFont, 0xffffffff, Resources.getText(finalIndex), headerX, 2, Graphics.LEFT | Graphics.TOP);
				}
				if(length > 0) {
					Navigator.layoutMenu(currentMenu, true, false);
					int f = (Navigator.scrollPos + 512 >> 10) + itemY;
					
					Display2.beginDraw(g);
					
					Display2.drawMenuBox(g, 4, itemY, screenRight, itemHeight);
					
					switch(itemType) {
					case 3:
						// name input
						drawTextEditor(g, nameBuffer, 31);
						break;
					case 6: {
						// score summary
						Font font = Display2.defaultFont;
						if(bottomY - textStartX - 3 * (Display2.lineHeight + 2) < Display2.lineHeight + 2) {
							font = Display2.smallFont;
						}
						
						g.setFont(font);
						int boxHeight = g.getFont().getHeight() + 2;
						if(boxHeight * 3 > bottomY - (getHeaderBottom() + lineHeight)) {
							boxHeight = g.getFont().getHeight() + 1;
						}
						
						final int scoreY = textStartX + (bottomY - textStartX - boxHeight * 3 >> 1);
						
						int scoreW = Resources.getWidth2(22);
						int scoreH = Resources.getHeight(22);
						
						int scoreOff;
						// cup icon offset
						if(font.getHeight() > scoreH) {
							scoreOff = font.getHeight() - scoreH >> 1;
						} else {
							scoreOff = scoreH - font.getHeight() >> 1;
						}
						
						Resources.setVarText(7, "" + Physics.getCount());
						Resources.setVarText(8, "" + GameState.pendingScore);
						Resources.setVarText(9, "" + GameState.score);
						
						int w3 = font.stringWidth(Resources.getText(7));
						int w8 = font.stringWidth(Resources.getText(8));
						int w9 = font.stringWidth(Resources.getText(9));
						
						int wmax = Math.max(0, w3);
						wmax = Math.max(wmax, w8);
						
						int maxWidth = Math.max(wmax, w9);
						drawOutlinedText(g, font, 0xffffffff, Resources.getText(7), 4, scoreY, Graphics.LEFT | Graphics.TOP);
						
						if(rankA >= 0 && Physics.getCount() > 0) {
							Display2.drawSprite(22, maxWidth + 4 + 2, scoreY + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankA + 1), maxWidth + 4 + 4 + scoreW, scoreY, Graphics.LEFT | Graphics.TOP);
						}
						
						int text8Y = scoreY + boxHeight;
						drawOutlinedText(g, font, 0xffffffff, Resources.getText(8), 4, text8Y, Graphics.LEFT | Graphics.TOP);
						
						if(rankB >= 0 && GameState.pendingScore > 0) {
							Display2.drawSprite(22, maxWidth + 4 + 2, text8Y + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankB + 1), maxWidth + 4 + 4 + scoreW, text8Y, Graphics.LEFT | Graphics.TOP);
						}
						
						int text9Y = text8Y + boxHeight;
						drawOutlinedText(g, font, 0xffffffff, Resources.getText(9), 4, text9Y, Graphics.LEFT | Graphics.TOP);
						
						if(rankC >= 0 && GameState.score > 0) {
							Display2.drawSprite(22, maxWidth + 4 + 2, text9Y + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankC + 1), maxWidth + 4 + 4 + scoreW, text9Y, Graphics.LEFT | Graphics.TOP);
						}
						break;
					}
					default:
						if(itemType == 5) {
							drawHighscores(g, f);
							break;
						}
						if(group == 6) {
							drawHelpText(g, menuItems, length, f);
							break;
						}
						if(group != 26 && group != 27) {
							if(menuItems[0][1] >= 0) {
								drawIconItems(g, group, menuItems, length, f);
								break;
							}
							drawTextItems(g, group, menuItems, length, f);
							break;
						}
						drawChoiceItems(g, group, menuItems, length, f);
						break;
					}
					
					Display2.endDraw(g);
					
					// up/down arrows
					if(drawHud && (scrollingUp || isSoftKeyAction(itemType))) {
						Display2.drawIcon(0, Display2.width >> 1, getHeaderBottom() + 2, 0);
					}
					if(drawHud && (canScrollDown || isSoftKeyAction(itemType))) {
						Display2.drawIcon(0, Display2.width >> 1, textY + 2, 1);
					}
				}
			}
			break;
		}
		case 2:
			GameState.render(g);
			break;
		default:
			System.out.println("Invalid menu mode: " + menuMode);
			break;
		}
		
		GameState.renderOverlay(g);
	}

	private static final boolean isInputActive() {
		if(InputController.isActive() || Display2.isBusy()) {
			return true;
		}
		return false;
	}

	private static final void startAction(final int action, final int timeout) {
		timerStart = Display2.getTimeMillis();
		timeoutMs = 2000;
		pendingAction = action;
		
		// unloading the last loading screen
		final int group = mapLevel(pendingAction - 1);
		if(group >= 0) {
			Resources.releaseResource(group);
		}
		Resources.ensureLoaded(mapLevel(pendingAction));
		Display2.repaint();
	}

	private static final void tickAction(boolean flag) {
		if(flag) {
			finishAction();
			return;
		}
		elapsedMs = (int)(Display2.getTimeMillis() - timerStart);
		if(elapsedMs > timeoutMs) {
			finishAction();
		}
	}

	private static void finishAction() {
		if(pendingAction >= 0) {
			advanceStep();
			int group = mapLevel(pendingAction);
			
			if(group >= 0) {
				// release the loading screen's resource
				Resources.releaseResource(group);
			}
			pendingAction = -1;
		}
	}
	
	protected static final void update() {
		if(overlayShown) {
			return;
		}
		if(menuMode == 0) {
			switch(menuStep) {
			case 0:
				pendingAction = -1;
				advanceStep();
				return;
			case 1: {
				String[] recordNames = new String[5];
				recordNames[0] = "opt";
				recordNames[1] = "his";
				recordNames[2] = "num";
				recordNames[3] = "rep1";
				Resources.setRecordNames(recordNames);
				
				settings = Resources.readIntRecord(0);
				
				if(Resources.consumeStoreStatus() == 1) {
					resetSettings(true);
				} else if(settings.length != 24) {
					// settings outdated
					Resources.deleteRecord(0);
					resetSettings(true);
					Resources.markDirty(0);
				}
				
				loadHighscores();
				
				GameState.gameMode = settings[5];
				Timing.mode = settings[6];
				
				if(GameState.gameMode == 0) {
					Physics.level = settings[7];
				} else {
					Physics.level = settings[8];
				}
				
				Physics.levelCounts[0] = settings[9];
				Physics.levelCounts[1] = settings[10];
				
				int i = settings[2];
				if(skinName != null) {
					Resources.loadLanguage(skinName);
					settings[2] = Resources.languageIndex;
				} else {
					if(i == 6) {
						i = 0;
					}
					
					Resources.setLanguage(i);
				}
				
				Licensing.verify();
				
				advanceStep();
				return;
			}
			case 2:
				// loading resources
				if(Resources.getResourceCount() == 0) {
					Resources.initResources();
					return;
				}
				break;
			case 3: {
				Display2.resetFrame();
				
				layoutScreen();
				
				lastSelected = new byte[menuTable.length];
				lastSelected[0] = 23;
				savedCursor = new byte[menuTable.length];
				itemWidths = new int[24];
				
				if(skinName != null) {
					removeMenuItem(15, 89);
				}
				if(!soundNotPresent) {
					removeMenuItem(15, 4);
				}
				
				refreshAppTexts();
				
				// add an entry to menu 33 for every matching row of table 7
				int height = Resources.getHeight(7);
				for(int k = 0; k < height; ++k) {
					if(Resources.getValueAt(7, k, 0) == 0) {
						int level = Resources.getValueAt(7, k, 1);
						
						byte[][] m33 = menuItems[33];
						final int askSize = m33.length;
						byte[][] newM33 = new byte[askSize + 1][6];
						
						for(int j = 0; j < askSize; ++j) {
							System.arraycopy(m33[j], 0, newM33[j], 0, 6);
						}
						
						byte[] item = newM33[askSize];
						item[2] = 52;
						item[3] = (byte)k;
						item[5] = -1;
						item[4] = 1;
						item[1] = -1;
						item[0] = (byte)level;
						
						menuItems[33] = newM33;
					}
				}
				
				// menu 32 gets five copies of its first item
				byte[] data = menuItems[32][0];
				byte[][] newGroup = new byte[5][6];
				
				for(int i2 = 0; i2 < 5; ++i2) {
					System.arraycopy(data, 0, newGroup[i2], 0, 6);
				}
				
				menuItems[32] = newGroup;
				if((soundPlayer = new SoundPlayer()) == null) {
					System.out.println("Device.SOUND_SUPPORT not implemented: 1");
					throw new IllegalArgumentException("Device.SOUND_SUPPORT not implemented: 1");
				}
				advanceStep();
				return;
			}
			case 4:
				GameState.initGameWorld();
				advanceStep();
				return;
			case 5:
				tickAction(isInputActive());
				return;
			case 6:
				enterMenu(28, false);
				return;
			case 7:
				advanceStep();
				return;
			case 8:
				advanceStep();
				advanceStep();
				return;
			case 9:
				return;
			case 10:
				advanceStep();
				return;
			case 11:
				if(pendingAction >= 0) {
					tickAction(isInputActive());
					return;
				}
				startAction(1, 2000);
				return;
			case 12:
				if(pendingAction >= 0) {
					tickAction(isInputActive());
					return;
				}
				startAction(2, 2000);
				return;
			case 13:
				if(pendingAction >= 0) {
					tickAction(isInputActive());
					return;
				}
				startAction(3, 2000);
				return;
			case 14:
				if(soundNotPresent) {
					showTimeScore();
					
					gameStartTime = Display2.getTimeMillis();
					enterMenu(29, false);
					return;
				}
				advanceStep();
				return;
			case 15:
				enterMenu(0, false);
				break;
			default:
				break;
			}
			return;
		}
		
		if(soundPlayer != null) {
			soundPlayer.update();
		}
		
		if(!isMenuActiveState() && !GameState.updateExitTimer()) {
			if(menuMode == 2) {
				if(transitionTimer < 0) {
					GameState.updateGame();
				} else if(--transitionTimer == 0) {
					if(settingsChanged) {
						saveSettingsToStore();
					}
					enterMenu(nextMode, false);
				} else if(GameState.levelEnding && Timing.limit <= Display2.getScreenHeight()) {
					GameState.updateObstacles();
				}
			}
			if(menuMode == 1) {
				Particles.update();
				int group = currentMenu;
				byte type = menuTable[group][1];
				
				if(type != 3 && currentMenu != -1) {
					if(Display2.isLeftPressed()) {
						selectItem(currentMenu, cursorIndex - 1, -1, false);
					}
					if(Display2.isRightPressed()) {
						selectItem(currentMenu, cursorIndex + 1, 1, false);
					}
					if(Display2.isFirePressed()) {
						openItem();
					}
					
					if(currentMenu == 29) {
						elapsedTime = (int)(Display2.getTimeMillis() - gameStartTime);
						if(elapsedTime >= 9999) {
							menuStep++;
							setMode(0);
							return;
						}
						
						showTimeScore();
						refreshMenu();
						return;
					}
				} else if(currentMenu != -1) {
					handleTextInput();
					if(currentMenu != 31) {
						if(currentMenu == -1) {
							if(isBlank(nameBuffer.toString())) {
								Display2.setSoftKeys(-1, menuTable[currentMenu][4]);
								okEnabled = false;
								cancelEnabled = true;
								return;
							}
							Display2.setSoftKeys(menuTable[currentMenu][3], menuTable[currentMenu][4]);
							okEnabled = true;
							cancelEnabled = true;
						}
						return;
					}
					if(!isBlank(nameBuffer.toString())) {
						Display2.setSoftKeys(menuTable[currentMenu][3], -1);
						okEnabled = true;
						cancelEnabled = false;
					} else {
						Display2.setSoftKeys(-1, -1);
						okEnabled = false;
						cancelEnabled = false;
					}
				} else if(currentMenu == -1) {
					// key rebinding: take the first pressed key
					int key = 0;
					
					if(Display2.isKeyPressed(32)) {
						key = 32;
					} else if(Display2.isKeyPressed(64)) {
						key = 64;
					} else if(Display2.isKeyPressed(128)) {
						key = 128;
					} else if(Display2.isKeyPressed(256)) {
						key = 256;
					} else if(Display2.isKeyPressed(512)) {
						key = 512;
					} else if(Display2.isKeyPressed(1024)) {
						key = 1024;
					} else if(Display2.isKeyPressed(2048)) {
						key = 2048;
					} else if(Display2.isKeyPressed(4096)) {
						key = 4096;
					} else if(Display2.isKeyPressed(8192)) {
						key = 8192;
					} else if(Display2.isKeyPressed(16384)) {
						key = 16384;
					} else if(Display2.isKeyPressed(65536)) {
						key = 65536;
					} else if(Display2.isKeyPressed(32768)) {
						key = 32768;
					}
					
					if(key != 0) {
						setFlagBits(key);
						
						settings[11] = Keys.values[0];
						settings[12] = Keys.values[1];
						settings[15] = Keys.values[4];
						settings[13] = Keys.values[2];
						settings[14] = Keys.values[3];
						
						saveSettingsToStore();
						handleAction(24, -1);
					}
				}
			}
			return;
		}
	}
	
	private static void setFlagBits(int flag) {
		switch(optionIndex) {
		case 0:
			Keys.values[0] = 8 | flag;
			break;
		case 1:
			Keys.values[1] = 2 | flag;
			break;
		case 2:
			Keys.values[2] = flag;
			break;
		case 4:
			Keys.values[4] = 1 | flag;
			break;
		default:
			Keys.values[3] = flag;
			break;
		}
		
		for(int i = 0; i < Keys.values.length; ++i) {
			if(i != optionIndex) {
				// remove the key from any other binding
				if((Keys.values[i] & flag) == flag) {
					Keys.values[i] &= ~flag;
				}
			}
		}
	}
	
	public static final void handleTextInput() {
		if(Display2.isKeyPressed(1)) {
			selectItem(currentMenu, cursorIndex - 1, -1, false);
		}
		if(Display2.isKeyPressed(4)) {
			selectItem(currentMenu, cursorIndex + 1, 1, false);
		}
		if(Display2.isKeyPressed(32768)) {
			handleAction(62, -1);
		}
		if(Display2.isKeyPressed(8)) {
			moveCursor(-1);
		}
		if(Display2.isKeyPressed(2)) {
			moveCursor(1);
		}
		
		if(Display2.pendingKey == -8) {
			deleteChar();
			Display2.pendingKey = Integer.MAX_VALUE;
		}
		
		for(int i = 0; i <= 9; ++i) {
			int key = 32 << i;
			
			if(Display2.isKeyPressed(key)) {
				caretTimer = 12;
				if(i == lastKeyGroup && caseMode != 2) {
					charIndex = ++charIndex % keyChars[i].length;
				} else {
					if(currentChar != '\u0000') {
						moveCursor(1);
					}
					
					lastKeyGroup = i;
					charIndex = 0;
				}
				
				currentChar = keyChars[i][charIndex];
				
				char newc = Display2.getKeyChar();
				if(newc != '\u0000') {
					currentChar = newc;
					caretTimer = 1;
				}
				
				if(caseMode == 0) {
					currentChar = Character.toUpperCase(currentChar);
				} else if(caseMode == 2) {
					// digit mode: last character of the key
					currentChar = (keyChars[i][keyChars[i].length - 1]);
				}
				
				nameBuffer.setCharAt(cursorPos, currentChar);
				
				lastCharPos = wordLength(nameBuffer);
			}
		}
		if(--caretTimer == 0) {
			moveCursor(1);
			resetCaret();
		}
	}
	
	private static final void drawTextEditor(Graphics g, StringBuffer text, int selectedIndex) {
		Font font = Display2.defaultFont;
		
		if(bottomY - textStartX - 5 * (Display2.lineHeight + 2) < Display2.lineHeight + 2) {
			font = Display2.smallFont;
		}
		
		g.setFont(font);
		int boxHeight = g.getFont().getHeight() + 2;
		Resources.getHeight(32);
		
		int boxY = headerHeight;
		Display2.beginDraw(g);
		Display2.setClipRect(g, 0, 0, Display2.width, Display2.height);
		
		final int boxRight = screenRight - 1;
		
		int scoreW = Resources.getWidth2(22);
		int scoreH = Resources.getHeight(22);
		
		int scoreOff;
		
		if(font.getHeight() > scoreH) {
			scoreOff = font.getHeight() - scoreH >> 1;
		} else {
			scoreOff = scoreH - font.getHeight() >> 1;
		}
		
		Resources.setVarText(7, "" + Physics.getCount());
		Resources.setVarText(8, "" + GameState.pendingScore);
		Resources.setVarText(9, "" + GameState.score);
		
		int w3 = font.stringWidth(Resources.getText(7));
		int w8 = font.stringWidth(Resources.getText(8));
		int w9 = font.stringWidth(Resources.getText(9));
		
		int wm = Math.max(0, w3);
		wm = Math.max(wm, w8);
		
		int maxWidth = Math.max(wm, w9);
		
		drawOutlinedText(g, font, 0xffffffff, Resources.getText(7), 4, boxY, Graphics.LEFT | Graphics.TOP);
		
		if(rankA >= 0 && Physics.getCount() > 0) {
			Display2.drawSprite(22, maxWidth + 4 + 2, boxY + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankA + 1), maxWidth + 4 + 4 + scoreW, boxY, Graphics.LEFT | Graphics.TOP);
		}
		
		int text8Y = boxY + boxHeight;
		drawOutlinedText(g, font, 0xffffffff, Resources.getText(8), 4, text8Y, Graphics.LEFT | Graphics.TOP);
		
		if(rankB >= 0 && GameState.pendingScore > 0) {
			Display2.drawSprite(22, maxWidth + 4 + 2, text8Y + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankB + 1), maxWidth + 4 + 4 + scoreW, text8Y, Graphics.LEFT | Graphics.TOP);
		}
		
		int text9Y = text8Y + boxHeight;
		drawOutlinedText(g, font, 0xffffffff, Resources.getText(9), 4, text9Y, Graphics.LEFT | Graphics.TOP);
		
		if(rankC >= 0 && GameState.score > 0) {
			Display2.drawSprite(22, maxWidth + 4 + 2, text9Y + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankC + 1), maxWidth + 4 + 4 + scoreW, text9Y, Graphics.LEFT | Graphics.TOP);
		}
		
		int y;
		if(font == Display2.smallFont) {
			y = text9Y + boxHeight;
		} else {
			y = text9Y + (boxHeight * 2);
		}
		
		String txt = text.toString().trim();
		char cursorChar = text.charAt(cursorPos);
		
		int cursorOff = 0;
		
		for(int i = 0; i < cursorPos; ++i) {
			cursorOff += Resources.getCharWidth(text.charAt(i), font);
		}
		
		int boxScroll = 0;
		int boxXScrollOff = cursorOff + 4 + 1;
		
		int charW;
		if(caretTimer < 0) {
			charW = Resources.getCharWidth(cursorChar, font);
		} else {
			charW = Resources.getCharWidth(currentChar, font);
		}
		
		if(boxXScrollOff + charW > boxRight) {
			boxScroll = charW + boxXScrollOff - boxRight;
		}
		boxXScrollOff -= boxScroll;
		
		int boxW = font.charWidth('W') * 3 + 5 - font.stringWidth(txt) >> 1;
		String label = Resources.getText(175);
		int caretX = boxXScrollOff + (font.stringWidth(label) + 3);
		// blinking cursor
		if((Display2.getHeldKeys() & 3) != 0) {
			g.setColor(0xff012d77);
			
			if(cursorChar == ' ') {
				g.drawLine(caretX + boxW, y, caretX + boxW, y + boxHeight);
			} else {
				g.fillRect(caretX + boxW, y, charW, boxHeight);
			}
		}
		
		int fieldWidth = font.charWidth('W') * 3;
		
		drawOutlinedText(g, font, -1, label, 4, y, Graphics.LEFT | Graphics.TOP);
		int labelX = font.stringWidth(label) + 3;
		
		g.setColor(0xffffffff);
		g.drawRect(labelX + 4, y, fieldWidth + 5, boxHeight);
		
		Display2.saveClip();
		Display2.setClipBounds(4, y, boxRight, boxHeight);
		
		g.setColor(0xffffffff);
		g.drawString(txt, (font.charWidth('W') * 3 + 5 - font.stringWidth(txt) >> 1) + 5 - boxScroll + labelX, y + 1, Graphics.LEFT | Graphics.TOP);
		
		Display2.restoreClip();
		Display2.endDraw(g);
	}
	
	private static final boolean isNameBlank() {
		String trimmed = trimmedName(nameBuffer.toString(), false);
		return trimmed.length() == 0 ? true : false;
	}
	
	private static final void advanceStep() {
		Display2.refresh();
		++menuStep;
	}
	
	private static final void resetSettings(boolean i) {
		if(settings == null) {
			settings = new int[24];
		}
		
		if(i) {
			settings[2] = 6;
		}
		
		settings[5] = 0;
		settings[6] = 0;
		settings[7] = 0;
		settings[8] = 0;
		settings[9] = 0;
		settings[10] = 0;
		
		GameState.gameMode = 0;
		Timing.mode = 0;
		Physics.level = 0;
		
		Physics.levelCounts[0] = 0;
		Physics.levelCounts[1] = 0;
		
		if(i) {
			settings[5] = 0;
			settings[6] = 0;
			settings[7] = 0;
			settings[8] = 0;
			settings[9] = 0;
			settings[10] = 0;
			
			settings[0] = soundDefaultOff ? 50 : 0;
			settings[1] = 0;
			
			nameBuffer = fillNameBuffer("   ", 19, 0);
		}
	}

	private static final StringBuffer fillNameBuffer(String string, int offset, int length) {
		StringBuffer nameBuffer = new StringBuffer(length);
		nameBuffer.insert(0, string);
		nameBuffer.setLength(length);
		
		for(int i = string.length(); i < length; ++i) {
			// pad with spaces
			nameBuffer.setCharAt(i, ' ');
		}
		// also store the characters in the settings
		if(offset > 0) {
			for(int j = offset, stop = offset + length; j < stop; ++j) {
				settings[j] = nameBuffer.charAt(j - offset);
			}
		}
		
		return nameBuffer;
	}
	
	private static final void loadHighscores() {
		highscoreNamesTable = new String[6][5];
		highscoreTable = new int[6][5];
		
		byte[] BLANK_3CHAR_NAME = new byte[3];
		byte[] data = Resources.loadRecord(1, false);
		
		if(Resources.consumeStoreStatus() != 1) {
			DataInputStream dis = Resources.openStream(data);
			
			try {
				for(int i = 0; i < 6; ++i) {
					for(int j = 0; j < 5; ++j) {
						char[] buf = new char[BLANK_3CHAR_NAME.length];
						
						for(int c = 0; c < BLANK_3CHAR_NAME.length; ++c) {
							buf[c] = dis.readChar();
						}
						
						highscoreNamesTable[i][j] = new String(buf);
						highscoreTable[i][j] = dis.readInt();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				return;
			} finally {
				Resources.closeQuietly(dis);
			}
			return;
		}
	}
	
	private static final String trimmedName(String src, boolean b) {
		int len = 0;
		StringBuffer name = null;
		
		if(src != null) {
			name = new StringBuffer(3);
			name.setLength(3);
			
			int nameCount = Math.min(3, src.length());
			
			for(int i = 0; i < nameCount; ++i) {
				char c = src.charAt(i);
				
				if(c != ' ') {
					len = i + 1;
					name.setCharAt(i, c);
				} else {
					name.setCharAt(i, ' ');
				}
			}
		}
		
		if(b && (len == 0) || name == null) {
			return "";
		} else {
			return name.toString().trim();
		}
	}
	
	protected static final void resume() {
		Display2.refresh();
		stopSound();
		
		if(!screenDirty) {
			screenDirty = true;
			
			if(menuMode != 0 && (menuMode != 1 || currentMenu != 29)) {
				if(menuMode != 2) {
					int group = currentMenu;
					if(menuTable[group][1] == 4) {
						return;
					}
				}
				goToResult(true);
			}
		}
	}
	
	private static void goToResult(boolean flag) {
		if(menuMode == 2) {
			if(transitionTimer > 0) {
				transitionTimer = -1;
				enterMenu(nextMode, false);
				return;
			}
			GameState.lastFrameTime = System.currentTimeMillis();
			enterMenu(9, false);
		}
	}
	
	private static final int wordLength(StringBuffer name) {
		// length of the leading run of non-space characters
		int wordLen = 0;
		int nameLen = name.length();
		
		for(int i = 0; i < nameLen && name.charAt(i) != ' '; ++i) {
			++wordLen;
		}
		
		return wordLen < nameLen ? wordLen : nameLen - 1;
	}
	
	private static final void resetCaret() {
		caretTimer = -1;
		currentChar = '\u0000';
		charIndex = -1;
		lastKeyGroup = 0;
	}
	
	private static final void deleteChar() {
		StringBuffer name = nameBuffer;
		int i = name.charAt(cursorPos) == ' ' && cursorPos > 0 ? 1 : 0;
		if(caretTimer >= 0) {
			if(cursorPos == lastCharPos) {
				moveCursor(1);
			}
			
			resetCaret();
		}
		
		int endpos = name.length() - 1;
		
		if(i != 0) {
			moveCursor(-1);
		}
		
		for(int j = cursorPos; j < endpos; ++j) {
			name.setCharAt(j, name.charAt(j + 1));
		}
		
		name.setCharAt(endpos, ' ');
		
		moveCursor(-1);
		
		if(i != 0) {
			moveCursor(1);
		}
	}
	
	private static final void moveCursor(int direction) {
		lastCharPos = wordLength(nameBuffer);
		cursorPos = Math.max(0, Math.min(cursorPos + direction, lastCharPos));
	}
	
	private static int getHeaderBottom() {
		// the bottom edge of the header, including the icon
		int bottom = headerHeight;
		
		if(iconIndex >= 0) {
			bottom += Resources.getHeight(iconIndex);
			bottom += 4;
		}
		return bottom;
	}
	
	protected static final int getItemType(int menuId) {
		return menuTable[menuId][1];
	}
	
	private static final int getItemIconId(int menuId) {
		byte iconByte = menuTable[menuId][0];
		if(iconByte != -1) {
			return iconByte & 0xff;
		}
		
		return -1;
	}
	
	public static final void openItem() {
		if(cursorIndex >= 0) {
			int group = currentMenu;
			byte type = menuTable[group][1];
			
			int id = type == 2 ? 0 : cursorIndex;
			byte[] item = menuItems[currentMenu][id];
			
			handleAction(item[2] & 0xff, item[3] & 0xff);
			return;
		}
		handleAction(24, -1);
	}
	
	public static final void openMenu(int target) {
		handleAction(target, -1);
	}

	private static final void showTimeScore() {
		String source = Resources.getText(92);
		
		if(settings[0] != 0) {
			source = Resources.getText(91);
		}
		
		Resources.setVarText(22, source, String.valueOf(Display2.getTimeScore(10999 - elapsedTime)));
	}

	private static void handleAction(int selected, int argument) {
		switch(selected) {
		case 1:
			if(GameState.gameMode == 0) {
				enterMenu(26, true);
			} else {
				enterMenu(27, true);
			}
			lastSelected[currentMenu] = 15;
			return;
		case 4:
			textBox = new TextBox(null, nameBuffer.toString().trim(), 3, 0);
			okCommand = new Command(Resources.getText(67), Command.OK, 0);
			cancelCommand = new Command(Resources.getText(31), Command.BACK, 0);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(instance);
			Display.getDisplay(Midlet.instance).setCurrent(textBox);
			return;
		case 5:
			Physics.level = argument;
			if(GameState.gameMode == 0) {
				settings[7] = argument;
			} else {
				settings[8] = argument;
			}
			saveSettingsToStore();
			handleAction(24, -1);
			return;
		case 6:
			enterMenu(18, true);
			return;
		case 7:
			enterMenu(18, true);
			return;
		case 11: {
			String[] texts = new String[2];
			texts[0] = "";
			texts[1] = Resources.getText(123);
			Resources.setVarText(17, texts);
			Resources.setVarText(16, "*");
			enterMenu(3, true);
			return;
		}
		case 12:
			optionIndex = 0;
			Resources.setVarText(-1, Resources.getText(-1));
			enterMenu(-1, true);
			return;
		case 13:
			optionIndex = 1;
			Resources.setVarText(-1, Resources.getText(-1));
			enterMenu(-1, true);
			return;
		case 15:
			skipIntro = false;
			enterMenu(0, false);
			return;
		case 16:
			if(Keys.enabled == 0) {
				settings[16] = 1;
				Keys.enabled = 1;
			} else {
				settings[16] = 0;
				Keys.enabled = 0;
			}
			saveSettingsToStore();
			
			if(Keys.enabled == 0) {
				Resources.setVarText(5, Resources.getText(92));
			} else {
				Resources.setVarText(5, Resources.getText(91));
			}
			refreshMenu();
			return;
		case 17:
			optionIndex = 2;
			Resources.setVarText(-1, Resources.getText(-1));
			enterMenu(-1, true);
			return;
		case 18:
			optionIndex = 3;
			Resources.setVarText(-1, Resources.getText(-1));
			enterMenu(-1, true);
			return;
		case 19:
			optionIndex = 4;
			Resources.setVarText(-1, Resources.getText(-1));
			enterMenu(-1, true);
			return;
		case 20:
			openItem();
			return;
		case 21:
			Timing.mode = argument;
			settings[6] = argument;
			saveSettingsToStore();
			handleAction(24, -1);
			return;
		case 22:
			enterMenu(17, true);
			lastSelected[currentMenu] = 15;
			return;
		case 23:
			handleAction(24, -1);
			return;
		case 24:
			// back to the parent menu
			if(lastSelected[currentMenu] != 254) {
				enterMenu(lastSelected[currentMenu], false);
				return;
			}
			handleAction(25, -1);
			return;
		case 25:
			Display2.setSoftKeys(-1, 9);
			setMode(2);
			return;
		case 26:
			enterMenu(argument, true);
			return;
		case 27:
			skipIntro = false;
			enterMenu(argument, false);
			return;
		case 28:
			try {
				if(argument == 0) {
					GameState.setGameMode(0);
				}
				if(argument == 1) {
					GameState.setGameMode(1);
				}
				GameState.skinSetB = false;
				GameState.startNewGame(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setMode(2);
			return;
		case 29:
			GameState.gameMode = argument;
			if(argument == 0) {
				Physics.level = settings[7];
			} else {
				Physics.level = settings[8];
			}
			settings[5] = argument;
			saveSettingsToStore();
			handleAction(24, -1);
			return;
		case 37:
			pause();
			return;
		case 46:
			// reset settings
			showMessage(133);
			Resources.deleteAllRecords();
			resetSettings(false);
			saveDirty = false;
			loadHighscores();
			hideMessage();
			handleAction(24, -1);
			return;
		default:
			if(selected == 52) {
				Display2.handleOption(argument);
				return;
			}
			if(selected == 45) {
				// language selected
				Resources.setLanguage(argument);
				showMessage(131);
				settings[2] = Resources.languageIndex;
				saveSettingsToStore();
				refreshAppTexts();
				hideMessage();
				if(menuStep >= 15) {
					handleAction(24, -1);
					return;
				}
				++menuStep;
				setMode(0);
				update();
				return;
			}
			if(selected == 62) {
				// cycle the input case mode
				if(cursorIndex == 0) {
					caseModeIndex = (caseModeIndex + 1) % 3;
					Resources.setText(158, Resources.getText(159 + caseModeIndex));
					caseMode = caseModeIndex;
					resetCaret();
					return;
				}
			} else if(selected == 38) {
				if(!isBlank(lastNameText = nameBuffer.toString())) {
					fillNameBuffer(lastNameText, 19, 3);
					saveSettingsToStore();
					if(hasHighscoreA) {
						addLocalHighscoreCandidate(0 + GameState.gameMode * 3, lastNameText);
					}
					
					if(hasHighscoreB) {
						addLocalHighscoreCandidate(1 + GameState.gameMode * 3, lastNameText);
					}
					
					if(hasHighscoreC) {
						addLocalHighscoreCandidate(2 + GameState.gameMode * 3, lastNameText);
					}
					enterMenu(18, false);
					return;
				}
			} else if(selected == 39) {
				deleteChar();
				if(isBlank(nameBuffer.toString())) {
					Display2.setSoftKeys(-1, menuTable[currentMenu][4]);
					return;
				}
			} else {
				if(selected == 44) {
					if(argument < 0) {
						argument = 0;
					}
					// display scores
					showHighscoreList(highscoreNamesTable[argument], highscoreTable[argument]);
					
					switch(argument) {
					case 0:
					case 3:
						Resources.setVarText(10, Resources.getText(59));
						enterMenu(32, true);
						return;
					case 1:
					case 4:
						Resources.setVarText(10, Resources.getText(60));
						enterMenu(32, true);
						return;
					case 2:
					case 5:
						Resources.setVarText(10, Resources.getText(61));
						enterMenu(32, true);
						break;
					default:
						break;
					}
					return;
				}
				if(selected == 47) {
					int persKey = argument;
					int old = settings[persKey];
					boolean isVolume = persKey == 0;
					settings[persKey] = old == 0 ? 50 : 0;
					soundPlayer.setVolume(settings[0], settings[0]);
					if(isVolume && (currentMenu != 15 || lastSelected[15] != 9)) {
						triggerSound(true);
					}
					refreshMenu();
					return;
				}
				if(selected == 30) {
					if(settings[0] == 0) {
						settings[0] = 50;
					}
					
					enterMenu(0, false);
					saveSettingsToStore();
					refreshMenu();
					return;
				}
				if(selected == 31) {
					settings[0] = 0;
					enterMenu(0, false);
					saveSettingsToStore();
					refreshMenu();
					return;
				}
				if(selected == 48) {
					int vibVal = settings[1];
					settings[1] = vibVal == 0 ? 1 : 0;
					refreshMenu();
					return;
				}
				if(selected == 2) {
					Display.getDisplay(Midlet.instance).setCurrent(null);
					try {
						pause();
						Launcher.launch(Midlet.instance, playerName);
					} catch (Exception e) {
						Display.getDisplay(Midlet.instance).setCurrent(Display2.getDisplayable());
						return;
					}
				} else if(selected != 3) {
					GameState.handleCommand(selected);
				}
			}
			return;
		}
	}

	private static final boolean isBlank(String str) {
		if(str == null) {
			return true;
		}
		
		boolean blank = true;
		
		for(int i = 0; i < str.length(); ++i) {
			if(str.charAt(i) != ' ') {
				blank = false;
				break;
			}
		}
		
		return blank;
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if(command == okCommand) {
			nameBuffer.delete(0, nameBuffer.length());
			if(textBox != null) {
				nameBuffer.append(textBox.getString());
			}
			Display.getDisplay(Midlet.instance).setCurrent(Display2.getDisplayable());
		}
		
		if(command == cancelCommand) {
			Display.getDisplay(Midlet.instance).setCurrent(Display2.getDisplayable());
		}
		
		textBox = null;
		okCommand = null;
		cancelCommand = null;
	}
	
	public static final void refreshMenu() {
		if(menuMode == 1) {
			int savedIndex = cursorIndex;
			
			enterMenu(currentMenu, false);
			
			boolean hilite = true;
			byte type = menuTable[currentMenu][1];
			if(type != 2 && type != 5) {
				hilite = savedIndex < menuItems[currentMenu].length && menuItems[currentMenu][savedIndex][4] != 0;
			}
			
			if(hilite) {
				selectItem(currentMenu, savedIndex, 0, false);
			}
		}
	}
	
	private static final int mapLevel(int action) {
		switch(action) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		default:
			return -1;
		}
	}
	
	private static final void layoutScreen() {
		lineHeight = Display2.getIconHeight(0) + 3;
		headerHeight = 2 + Display2.margin + 1 + Math.abs(0);
		if(currentMenu == 16 || currentMenu == 17) {
			headerHeight += (Display2.getIconHeight(5) >> 1) + lineHeight;
		}
		
		textStartX = headerHeight + lineHeight;
		
		int bottom = Display2.height - Resources.getHeight(15) - 2 - 1;
		menuTop = bottom;
		topY = bottom;
		textY = bottomY = bottom - lineHeight;
		
		screenRight = Display2.width - 8;
	}
	
	private static final void refreshAppTexts() {
		Resources.setVarText(1, appInfo[0], appInfo[2]);
		boolean swapped = Display2.softKeysSwapped;
		
		String left = Resources.getText(-1);
		String right = Resources.getText(-1);
		Resources.setVarText(14, new String[] {
			left,
			right
		});
		playerName = GameState.getStoreName();
		GameState.verifyAccount();
	}
	
	private static final void removeMenuItem(final int menu, final int removeAction) {
		byte[][] items = menuItems[15];
		final int initialSize = items.length;
		int foundAt = -1;
		
		for(int i = 0; i < initialSize; ++i) {
			if(getItemId(items[i]) == removeAction) {
				foundAt = i;
				break;
			}
		}
		
		if(foundAt >= 0) {
			byte[][] newItems = new byte[initialSize - 1][];
			
			int j = 0;
			for(int i = 0; i < initialSize; ++i) {
				if(i != foundAt) {
					newItems[j++] = items[i];
				}
			}
			
			menuItems[15] = newItems;
		}
	}

	private static void triggerSound(boolean b) {
		updateSoundPlayer(8, true, true);
		menuShown = true;
	}
	
	private static void updateSoundPlayer(int sound, boolean stop, boolean check) {
		if(soundPlayer != null) {
			if(soundPlayer != null) {
				soundPlayer.setVolume(settings[0], settings[0]);
			}
			if(sound >= 0) {
				soundPlayer.play(sound, stop, check);
			}
		}
	}
	
	public static final void stopSound() {
		try {
			if(soundPlayer != null) {
				soundPlayer.close();
			}
		} catch (Exception e) {
			Display2.logError(e);
		}
		menuShown = false;
	}

	public static final void prepareHighscores(int tabA, int sA, byte[] ccA, int tabB, int sB, byte[] ccB, int tabC, int sC, byte[] ccC) {
		settings[9] = Physics.levelCounts[0];
		settings[10] = Physics.levelCounts[1];
		settingsChanged = true;
		
		if(prepareHighscoreEntry(tabA, sA, null)) {
			hasHighscoreA = true;
		} else {
			hasHighscoreA = false;
		}
		
		if(prepareHighscoreEntry(tabB, sB, null)) {
			hasHighscoreB = true;
		} else {
			hasHighscoreB = false;
		}
		
		if(prepareHighscoreEntry(tabC, sC, null)) {
			hasHighscoreC = true;
		} else {
			hasHighscoreC = false;
		}
		
		if(sA == 0) {
			hasHighscoreA = false;
		}
		if(sB == 0) {
			hasHighscoreB = false;
		}
		if(sC == 0) {
			hasHighscoreC = false;
		}
		
		if(!hasHighscoreA && !hasHighscoreB && !hasHighscoreC) {
			setPending(10);
			return;
		}
		setPending(31);
	}
	
	private static final boolean prepareHighscoreEntry(int table, int score, byte[] foundCCs) {
		boolean found = findHighscoreRank(table, score) >= 0;
		
		switch(table) {
		case 0:
		case 3:
			rankA = findHighscoreRank(table, score);
			if(found) {
				candidateTableA = table;
				candidateRowA = score;
			}
			break;
		case 1:
		case 4:
			rankB = findHighscoreRank(table, score);
			if(found) {
				candidateTableB = table;
				candidateRowB = score;
			}
			break;
		case 2:
		case 5:
			rankC = findHighscoreRank(table, score);
			if(found) {
				candidateTableC = table;
				candidateRowC = score;
			}
			break;
		default:
			Display2.logMessage("Unknown table for prepareHighscoreEntry : " + table);
			break;
		}
		
		return found;
	}
	
	private static int findHighscoreRank(final int table, final int score) {
		// position the score would take in the top 5, -1 if none
		int rank = -1;
		
		for(int i = 0; i < 5; ++i) {
			int value = highscoreTable[table][i];
			
			if(value == 0 || value <= score) {
				rank = i;
				break;
			}
		}
		
		return rank;
	}
	
	private static final int addLocalHighscoreCandidate(int table, String name) {
		int tableIndex = 0;
		int score = 0;
		int pos = 0;
		
		switch(table) {
		case 0:
		case 3:
			tableIndex = candidateTableA;
			score = candidateRowA;
			pos = findHighscoreRank(tableIndex, score);
			break;
		case 1:
		case 4:
			tableIndex = candidateTableB;
			score = candidateRowB;
			pos = findHighscoreRank(tableIndex, score);
			break;
		case 2:
		case 5:
			tableIndex = candidateTableC;
			score = candidateRowC;
			pos = findHighscoreRank(tableIndex, score);
			break;
		default:
			Display2.logMessage("Unknown table for addLocalHighscoreCandidate : " + table);
			break;
		}
		
		int[] highscores = highscoreTable[tableIndex];
		String[] names = highscoreNamesTable[tableIndex];
		
		if(pos >= 0) {
			for(int i = 3; i >= pos; --i) {
				highscores[i + 1] = highscores[i];
				names[i + 1] = names[i];
			}
			
			highscores[pos] = score;
			
			if(!isNameBlank()) {
				names[pos] = name;
			} else {
				names[pos] = Resources.getText(156);
			}
			
			saveHighscores();
		}
		
		return pos;
	}
	
	private static final boolean showHighscoreList(String[] names, int[] scores) {
		if(names != null && scores != null) {
			if(Navigator.highscoreNames == null) {
				Navigator.highscoreNames = new String[5];
				Navigator.highscoreScores = new String[5];
			}
			
			int scoreCount = scores.length;
			for(int rank = 0; rank < 5; ++rank) {
				if(rank < scoreCount && scores[rank] > 0) {
					String num = String.valueOf(scores[rank]);
					int numWidth = Resources.getStringWidth(num, Display2.defaultFont);
					
					Resources.setFittedString(trimmedName(names[rank], true), rank, screenRight - numWidth - 8, Display2.defaultFont);
					highscoreNames[rank] = Resources.getFittedString(rank);
					highscoreScores[rank] = num;
				} else {
					highscoreNames[rank] = Resources.getText(157);
					highscoreScores[rank] = null;
				}
			}
			return true;
		}
		return false;
	}
	
	private static final byte[][] getItemList(int group) {
		if(menuTable[group][1] != 2) {
			return menuItems[group];
		}
		return subItems;
	}
	
	static final boolean isItemVisible(int group, byte[][] selected, int i) {
		boolean visible = selected[i][4] != 0;
		
		if(menuTable[group][1] == 1 && !visible) {
			return false;
		}
		
		return true;
	}
	
	private static final boolean isSoftKeyAction(int type) {
		if(type != 0 && type != 1 && type != 4 && type != -1) {
			return false;
		}
		
		return true;
	}
	
	private static final void drawIconItems(final Graphics g, final int group, byte[][] menuItems, final int length, int startY) {
		int lineY = startY;
		int rowHeight = getItemWidth(menuItems[0]);
		int stringAdjust = rowHeight - Display2.lineHeight >> 1;
		byte menuType = menuTable[group][1];
		int fontIndex = getFontIndex(menuItems[0][1]);
		int iconWidth = Display2.getIconWidth(fontIndex);
		int iconHeight = Display2.getIconHeight(fontIndex);
		int iconAdjust = 0;
		
		if(iconHeight < rowHeight) {
			iconAdjust = rowHeight - iconHeight >> 1;
		}
		
		// widest visible item text, for centering
		int maxWidth = 0;
		
		for(int i = 0, loopLength = menuItems.length; i < loopLength; ++i) {
			int textRef;
			int textWidth;
			if((menuType != 1 || menuItems[i][4] != 0) && (textRef = getItemId(menuItems[i])) != -1
					&& (textWidth = Resources.getTextWidth(textRef, Display2.defaultFont)) > maxWidth) {
				maxWidth = textWidth;
			}
		}
		
		int itemX = Display2.width - (maxWidth - iconWidth - 4) >> 1;
		
		int minX = iconWidth + 8;
		if(itemX < minX) {
			itemX = minX;
		}
		
		int[] m = overlayRects[1];
		boolean visible = true;
		
		for(int i = 0; i < length; ++i) {
			if(menuType != 1 || isItemVisible(group, menuItems, i)) {
				if(lineY > 0) {
					byte[] item = menuItems[i];
					int id = getItemId(item);
					int opened = menuItems[i][4];
					
					if(visible = isItemVisible(group, menuItems, i)) {
						if(item[1] >= 0) {
							// icon on the left
							drawFontText(item[1], itemX - 4, lineY + iconAdjust);
						}
						
						int color = i == cursorIndex ? 0xffffa800 : 0xffffffff;
						// grey
						if(opened == 0) {
							color = 0xff2c2929;
						}
						
						// selected item too wide: scroll it
						if(i == cursorIndex && m[0] != 0) {
							int x = Display2.width - advanceAnimation(m);
							drawOutlinedText(g, Display2.defaultFont, color, Resources.getText(id), x, lineY + stringAdjust, Graphics.LEFT | Graphics.TOP);
						} else {
							drawOutlinedText(g, Display2.defaultFont, color, Resources.getFittedString(i), itemX, lineY + stringAdjust, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
				
				if(lineY > g.getClipY() + g.getClipHeight()) {
					return;
				}
				
				if(visible) {
					lineY += rowHeight;
				}
			}
		}
	}
	
	private static final void drawTextItems(final Graphics g, final int group, byte[][] menuItems, final int length, int startY) {
		int centerX = Display2.width >> 1;
		int itemY = startY;
		byte type = menuTable[group][1];
		
		Font font = type != 2 ? Display2.defaultFont : menuFont;
		int fontHeight = font.getHeight();
		
		int[] m = overlayRects[1];
		
		for(int i = 0; i < length; ++i) {
			if(type != 1 || isItemVisible(group, menuItems, i)) {
				byte[] item = menuItems[i];
				int opened = menuItems[i][4];
				
				if(isItemVisible(group, menuItems, i)) {
					int id;
					if(itemY > 0 && (id = getItemId(item)) != -1) {
						int color = i == cursorIndex && type != 2 && type != 5 ? 0xffffa800 : 0xffffffff;
						// grey
						if(opened == 0) {
							color = 0xff2c2929;
						}
						
						if(type != 2) {
							if(i == cursorIndex && m[0] != 0) {
								int x = Display2.width - advanceAnimation(m);
								drawOutlinedText(g, font, GameState.getItemColour(color), Resources.getText(id), x, itemY, Graphics.LEFT | Graphics.TOP);
							} else {
								int x = centerX - (Resources.measureString(Resources.getFittedString(i), font) >> 1);
								drawOutlinedText(g, font, GameState.getItemColour(color), Resources.getFittedString(i), x, itemY, Graphics.LEFT | Graphics.TOP);
							}
						} else {
							GameState.drawTextLine(g, menuFont, color, Resources.getRawText(id), centerX, itemY, Graphics.HCENTER | Graphics.TOP);
						}
					}
					itemY += fontHeight;
					itemY += 12;
				}
				
				if(itemY > itemBottom) {
					break;
				}
			}
		}
		
		if(currentMenu == 16 || currentMenu == 17) {
			int frame = cursorIndex;
			Display2.saveClip();
			
			int muteY;
			if(startY < g.getClipY()) {
				muteY = g.getClipY();
			} else {
				muteY = startY;
			}
			
			g.setClip(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
			Display2.drawIcon(5, Display2.getScreenWidth() - Display2.getIconWidth(5) >> 1, muteY - lineHeight - Display2.getIconHeight(5), frame);
			Display2.restoreClip();
		}
	}
	
	private static final void clampScroll(final int rowHeight) {
		int group = currentMenu;
		
		if(menuTable[group][1] == 1) {
			scrollOffset = -soundCursor * rowHeight;
		} else {
			scrollOffset = -cursorIndex * rowHeight;
		}

		if(scrollOffset < -maxScroll) {
			scrollOffset = -maxScroll;
		}
		if(scrollOffset > 0) {
			scrollOffset = 0;
		}
	}
	
	private static final void layoutMenu(int group, boolean animate, boolean recenter) {
		scrollingUp = false;
		canScrollDown = false;
		byte type = menuTable[group][1];
		
		byte[][] selected = getItemList(group);
		if(selected == null) {
			return;
		}
		int length = selected.length;
		
		if(group == -1) {
			length = 5 * subItems.length;
		}
		
		int boundsY = bottomY - (getHeaderBottom() + lineHeight) - 24;
		
		// total height of the menu's content
		int totalHeight;
		byte[][] items = getItemList(group);
		
		if(items != null && items.length > 0) {
			if(menuTable[group][1] != 1) {
				if(group == -1) {
					totalHeight = getItemWidth(items[0]) * (5 + subItems.length);
				} else {
					totalHeight = getItemWidth(items[0]) * items.length;
				}
			} else {
				// only visible items count
				int count = items.length;
				int drawable = getItemWidth(items[0]);
				int h = 0;
				
				for(int i = 0; i < count; ++i) {
					if(items[i][4] != 0) {
						h += drawable;
					}
				}
				totalHeight = h;
			}
		} else {
			totalHeight = Display2.lineHeight;
		}
		
		int rowHeight = getItemWidth(selected[0]);
		
		if(group == 26) {
			totalHeight = (Physics.levelCounts[0] + 1) * rowHeight;
		} else if(group == 27) {
			totalHeight = (Physics.levelCounts[1] + 1) * rowHeight;
		}
		
		itemY = getHeaderBottom() + lineHeight + 12;
		itemHeight = bottomY - 12 - itemY;
		
		if(type == 2) {
			itemY = itemY;
			itemHeight = itemHeight;
		}
		
		if(boundsY >= totalHeight) {
			// everything fits: center it
			scrollOffset = boundsY - totalHeight >> 1;
			scrollPos = scrollOffset << 10;
			maxScroll = totalHeight - itemHeight;
		} else {
			int lineH = getItemWidth(selected[0]);
			int oldHeight = itemHeight;
			int visibleRows = itemHeight / lineH;
			itemHeight = visibleRows * lineH;
			
			itemY += (oldHeight - itemHeight) / 2;
			
			maxScroll = totalHeight - itemHeight;
			
			if(type != 2 && type != 5) {
				if(recenter) {
					clampScroll(lineH);
				}
				int selectedItem;
				if(type == 1) {
					selectedItem = soundCursor;
				} else {
					selectedItem = cursorIndex;
				}
				
				int scroll = -scrollOffset;
				int topItem = scroll / lineH;
				int bottomItem = topItem + visibleRows;
				
				if(visibleRows > 2) {
					// keep one row of context
					if(selectedItem <= topItem) {
						scroll -= lineH;
					}
					if(selectedItem >= bottomItem - 1) {
						scroll += lineH;
					}
				} else {
					if(selectedItem < topItem) {
						scroll -= lineH;
					}
					if(selectedItem > bottomItem - 1) {
						scroll += lineH;
					}
				}
				
				if(scroll > maxScroll) {
					scroll = maxScroll;
				}
				if(scroll < 0) {
					scroll = 0;
				}
				
				scrollOffset = -scroll;
			} else {
				if(cursorIndex > length - visibleRows) {
					cursorIndex = length - visibleRows;
				}
				clampScroll(lineH);
			}
			
			// tween smoothly towards the target
			if(animate) {
				int p = (scrollOffset << 10) - scrollPos;
				
				if(p >= -3 && p <= 3) {
					scrollPos += p;
				} else {
					scrollPos += p / 4;
				}
			} else {
				scrollPos = scrollOffset << 10;
			}
			
			scrollingUp = scrollOffset < 0;
			
			if(cursorIndex > 0) {
				boolean disableUpper = true;
				
				for(int i = 0; i < cursorIndex; ++i) {
					disableUpper = disableUpper && selected[i][4] == 0;
				}
				
				if(disableUpper) {
					scrollingUp = false;
				}
			}
			
			canScrollDown = scrollOffset > -maxScroll;
		}
		
		itemBottom = itemY + itemHeight;
	}
	
	private static final void drawChoiceItems(final Graphics g, final int group, byte[][] menuItems, final int length, int startY) {
		int menuLength = length;
		int modeId;
		
		if(group == 26) {
			modeId = 8;
			menuLength = Physics.levelCounts[0] + 1;
		} else if(group == 27) {
			modeId = 10;
			menuLength = Physics.levelCounts[1] + 1;
		} else {
			modeId = getFontIndex(menuItems[0][1]);
		}
		
		int itemY = startY;
		int rowHeight = getItemWidth(menuItems[0]);
		int radioWidth = Resources.getWidth2(31);
		int iconWidth = Display2.getIconWidth(modeId);
		int radioHeight = Resources.getHeight(31);
		int iconHeight = Display2.getIconHeight(modeId);
		int iconAdjust = 0;
		
		if(iconHeight < rowHeight) {
			iconAdjust = rowHeight - iconHeight >> 1;
		}
		
		int itemX = Display2.width - (iconWidth + 8 + radioWidth) >> 1;
		
		int minX = iconWidth + 8;
		if(itemX < minX) {
			itemX = minX;
		}
		
		for(int i = 0; i < menuLength; ++i) {
			if(itemY > 0) {
				if(group != 26 && group != 27) {
					byte fontByte = menuItems[i][1];
					if(fontByte >= 0) {
						drawFontText(fontByte, itemX + radioWidth + 8, itemY + iconAdjust);
					}
				} else {
					Display2.drawIcon(modeId, itemX + radioWidth + 8, itemY + iconAdjust, i);
				}
				
				// selection marker
				if(i == cursorIndex) {
					Display2.drawSprite(31, itemX, itemY + iconAdjust + (iconHeight - radioHeight >> 1), 0);
				}
			}
			
			if(itemY > g.getClipY() + g.getClipHeight()) {
				break;
			}
			
			itemY += rowHeight;
		}
	}
	
	private static final void drawHelpText(final Graphics g, byte[][] menuItems, final int length, int itemY) {
		int centerX = Display2.width >> 1;
		
		int rowHeight = getItemWidth(menuItems[0]);
		
		for(int i = 0; i < length; ++i) {
			int itemTextId;
			if(itemY > 0 && (itemTextId = getItemId(menuItems[i])) != -1) {
				GameState.drawTextLine(g, menuFont, 0xffffffff, Resources.getRawText(itemTextId), centerX, itemY, Graphics.HCENTER | Graphics.TOP);
			}
			
			if(itemY > g.getClipY() + g.getClipHeight()) {
				break;
			}
			
			itemY += rowHeight;
		}
	}
	
	// m: [1] position (fixed point), [2] max, [3] min, [4] start delay, [5] direction
	private static final int advanceAnimation(int[] m) {
		int v = m[1];
		int c = v >> 10;
		
		if(--m[4] < 0) {
			final int hi = m[2], lo = m[3];
			
			if((m[1] = v + 1536 * m[5]) >= hi || m[1] < lo) {
				m[5] = -m[5];
			}
		}
		
		return c;
	}
	
	private static final void drawHighscores(final Graphics g, int itemY) {
		final Font f2 = Display2.defaultFont;
		final String EMPTY_NAME = Resources.getText(157);
		
		for(int i = 0; i < 5; ++i) {
			String name = highscoreNames[i];
			
			if(name == EMPTY_NAME) {
				drawOutlinedText(g, f2, 0xffffffff, name, Display2.width >> 1, itemY, Graphics.HCENTER | Graphics.TOP);
			} else {
				// the name
				drawOutlinedText(g, f2, 0xffffffff, name, 8, itemY, Graphics.LEFT | Graphics.TOP);
				
				// the score, right aligned
				drawOutlinedText(g, f2, 0xffffffff, highscoreScores[i], Display2.width - 4, itemY, Graphics.RIGHT | Graphics.TOP);
			}
			
			itemY += Display2.lineHeight;
			itemY += 12;
		}
	}
	
	public static final void drawOutlinedText(final Graphics g, final Font f, final int color, final String value, final int x, final int y, final int anchor) {
		g.setFont(f);
		g.setColor(0xff094583);
		g.drawString(value, x + 1, y + 1, anchor);
		g.drawString(value, x + 1, y + 1, anchor);
		g.drawString(value, x - 1, y - 1, anchor);
		g.drawString(value, x + 1, y - 1, anchor);
		g.drawString(value, x - 1, y + 1, anchor);
		
		g.setColor(color);
		g.drawString(value, x, y, anchor);
	}
	
	private static final int getItemId(byte[] item) {
		int itemId;
		
		if(item[0] != -1) {
			itemId = item[0] & 0xff;
		} else {
			itemId = -1;
		}
		
		return itemId;
	}
	
	public static String getAppInfo(int index) {
		if(index < appInfo.length) {
			return (appInfo[index]);
		} else {
			return null;
		}
	}
	
	public static final int getCurrentMenu() {
		return currentMenu;
	}
	
	private static final int getFontIndex(int fontType) {
		return fontSizes[fontMap[fontType][0]];
	}
	
	private static final void drawFontText(int fontType, int x, int y) {
		Display2.drawIcon(fontSizes[fontMap[fontType][0]], x, y, fontMap[fontType][1]);
	}
	
	public static final int getItemWidth(byte[] item) {
		int textId = getItemId(item);
		int maxHeight;
		
		if(item[1] >= 0) {
			maxHeight = Display2.getIconHeight(getFontIndex(item[1]));
			
			if(textId != -1) {
				maxHeight = Math.max(Display2.lineHeight, maxHeight);
			}
		} else {
			maxHeight = Display2.lineHeight;
		}
		
		// add item padding
		return maxHeight + 12;
	}
	
	private static final void layoutItemWidths(int group) {
		byte[][] source = menuItems[group];
		int num = source.length;
		
		for(int i = 0; i < num; ++i) {
			byte[] item = source[i];
			
			int iconIndex = 4;
			byte fontByte = source[0][1];
			
			if(fontByte >= 0) {
				iconIndex = Display2.getIconWidth(getFontIndex(fontByte)) + 4;
			}
			
			String name = Resources.getText(getItemId(item));
			Resources.setFittedString(name, i, screenRight - iconIndex, Display2.defaultFont);
			itemWidths[i] = iconIndex + Resources.getStringWidth(name, Display2.defaultFont);
		}
	}
	
	public static final boolean isMenuActiveState() {
		int activeKeys;
		
		if((activeKeys = Display2.getKeyFlags()) != 0) {
			switch(menuMode) {
			case 1: {
				int action = -1;
				if(activeKeys == 131072 && okEnabled) {
					action = 3;
				}
				
				if(activeKeys == 262144 && cancelEnabled) {
					action = 4;
				}
				
				if(activeKeys == 524288 && cancelEnabled) {
					action = 4;
					byte type = menuTable[currentMenu][1];
					if(type == 2 && menuTable[currentMenu][4] < 0) {
						action = 3;
					}
				}
				
				byte button;
				if(action >= 0 && (button = menuTable[currentMenu][action]) >= 0) {
					handleAction(Display2.buttonMap[button][3], -1);
				}
				break;
			}
			case 2:
				if(activeKeys != 262144 && activeKeys != 524288) {
					break;
				}
				goToResult(false);
				break;
			default:
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	private static final void setMode(int mode) {
		Display2.refresh();
		
		if(mode == 2) {
			Particles.reset();
			
			GameState.advanceTimers(System.currentTimeMillis());
			screenDirty = false;
			stopSound();
			
			// music for the current timing mode
			if(Timing.mode == 0) {
				updateSoundPlayer(9, false, true);
			}
			if(Timing.mode == 1) {
				updateSoundPlayer(10, false, true);
			}
			if(Timing.mode == 2) {
				updateSoundPlayer(11, false, true);
			}
			
			okEnabled = true;
			cancelEnabled = true;
			GameState.onFocusChanged(true);
		} else if(mode == 1) {
			if(menuMode == 2) {
				Particles.reset();
				stopSound();
				GameState.onFocusChanged(false);
			}
		} else if(mode == 0) {
			Display2.setSoftKeys(-1, -1);
		}
		
		Display2.menuActive = mode == 2 || mode == 0;
		menuMode = mode;
	}
	
	private static void setPending(int action) {
		nextMode = action;
		transitionTimer = 7;
	}
	
	public static final void enterMenu(int group, boolean push) {
		Display2.refresh();
		iconIndex = -1;
		iconFrame = 0;
		iconMirror = false;
		
		if(push) {
			// remember where we were
			if(menuTable[currentMenu][1] != 2) {
				savedCursor[currentMenu] = (byte)cursorIndex;
			}
			
			if(group != currentMenu) {
				lastSelected[group] = (byte)currentMenu;
			}
		} else {
			byte cursor = (byte)(currentMenu != group ? 0 : cursorIndex);
			if(menuTable[currentMenu][1] == 4) {
				cursor = 0;
			}
			savedCursor[currentMenu] = cursor;
		}
		
		if(currentMenu == 23) {
			savedCursor[0] = 0;
		}
		
		boolean groupChanged = (group != currentMenu) || (menuMode != 1);
		
		int prevGroup = currentMenu;
		
		if(prevGroup == 31 || prevGroup == -1) {
			Display2.setClipBounds2(Display2.getDisplayable().getWidth(), Display2.getDisplayable().getHeight());
		}
		
		if(skinName == null && group == 28 && Resources.languageIndex != 6) {
			savedCursor[28] = (byte)Resources.languageIndex;
		}
		
		if(group == 0) {
			Resources.setVarText(10, Resources.getText(28));
			Resources.setVarText(18, Resources.getText(-1));
		}
		
		if(group == 18) {
			savedCursor[18] = 0;
		}
		
		if(group == 9) {
			savedCursor[9] = 0;
		}
		
		if(group == 26) {
			savedCursor[26] = (byte)Physics.level;
		}
		
		if(group == 27) {
			savedCursor[27] = (byte)Physics.level;
		}
		
		if(group == -1) {
			savedCursor[-1] = (byte)optionIndex;
		}
		
		if(group == 11) {
			savedCursor[11] = (byte)GameState.gameMode;
		}
		
		if(group == 17) {
			savedCursor[17] = (byte)Timing.mode;
		}
		
		if(group == 16) {
			savedCursor[16] = (byte)Timing.mode;
		}
		
		byte type = menuTable[group][1];
		
		if(prevGroup == 15 && group == lastSelected[15]) {
			saveSettingsToStore();
		}
		
		if(group == 15) {
			String soundText;
			if(settings[0] == 0) {
				soundText = Resources.getText(92);
			} else {
				soundText = Resources.getText(91);
			}
			Resources.setVarText(4, soundText);
		}
		
		if(type == 3) {
			// name input: restore the stored name
			resetCaret();
			caseMode = 0;
			
			StringBuffer buffer = new StringBuffer(3);
			buffer.setLength(3);
			for(int i = 19; i < 22; ++i) {
				if(settings[i] != 0) {
					buffer.setCharAt(i - 19, (char)settings[i]);
				} else {
					buffer.setCharAt(i - 19, ' ');
				}
			}
			nameBuffer = buffer;
			
			if(isNameBlank() && lastNameText != null) {
				nameBuffer = fillNameBuffer(lastNameText, -1, 3);
			} else {
				lastNameText = nameBuffer.toString();
			}
		}
		
		byte[][] groupItems = menuItems[group];
		int length = groupItems.length;
		
		// evaluate the visibility condition of each item
		for(int i = 0; i < length; ++i) {
			byte[] item = groupItems[i];
			byte condition = item[5];
			int target = item[3] & 0xff;
			
			boolean visible;
			switch(condition) {
			case 2:
				visible = lastSelected[15] == 0;
				break;
			case 3:
				if(target < 0 || target >= 6) {
					Display2.logMessage("WARNING: COND_HIGHSCORE_EXISTS evaluated which wrong target! Check menu.xml");
				}
				visible = highscoreTable[target][0] != 0;
				break;
			case 4:
				visible = false;
				break;
			case 9:
				visible = lastSelected[15] == 0;
				break;
			default:
				visible = GameState.isOptionEnabled(condition);
				break;
			}
			
			item[4] = (byte)(visible ? 1 : 0);
		}
		
		GameState.identity(group);
		
		if(menuMode != 1) {
			setMode(1);
		}
		
		boolean playbackThemes = group == 0;
		subItems = null;
		
		Resources.initTextTable(0);
		
		// wrap the help text into lines
		if(menuTable[group][1] == 2) {
			boolean withMessage = group == 1 || group == 6;
			int loadWidth = screenRight;
			loadTextItems(group, Display2.defaultFont, loadWidth, withMessage);
		}
		
		currentMenu = group;
		
		layoutScreen();
		layoutItemWidths(group);
		selectItem(group, savedCursor[group], 0, groupChanged);
		layoutMenu(group, false, false);
		
		if(group == 31) {
			byte[] info = menuTable[group];
			if(!isBlank(nameBuffer.toString())) {
				Display2.setSoftKeys(info[3], info[4]);
			} else {
				Display2.setSoftKeys(-1, info[4]);
			}
		}
		
		int title = getItemIconId(group);
		if(title != -1) {
			int x = 2;
			
			byte icon = menuTable[group][2];
			if(icon >= 0) {
				x += Resources.getWidth2(icon) + 1;
			}
			
			int stringW = Resources.getTextWidth(title, Display2.titleFont);
			setItemBounds(overlayRects[0], stringW, x);
		} else {
			overlayRects[0][0] = 0;
		}

		if(playbackThemes && !menuShown) {
			triggerSound(true);
		}
	}
	
	public static final void openRoot(int menu) {
		setIcon(-1, false);
	}
	
	public static final void setIcon(int id, boolean d) {
		iconIndex = id;
		iconMirror = d;
	}
	
	private static void saveSettingsToStore() {
		Resources.setIntRecord(0, settings);
		Resources.saveRecord(0);
		settingsChanged = false;
	}
	
	private static final void saveHighscores() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] BLANK_3CHAR_NAME = new byte[3];
		
		for(int i = 0; i < 3; ++i) {
			BLANK_3CHAR_NAME[i] = ' ';
		}
		
		try {
			for(int i = 0; i < 6; ++i) {
				for(int j = 0; j < 5; ++j) {
					String highscoreName = highscoreNamesTable[i][j];
					
					if(highscoreName == null) {
						for(int k = 0; k < 3; ++k) {
							dos.writeChar(' ');
						}
					} else {
						int len = highscoreName.length();
						
						for(int k = 0; k < len; ++k) {
							dos.writeChar(highscoreName.charAt(k));
						}
						
						for(int k = len; k < 3; ++k) {
							dos.writeChar(' ');
						}
					}
					
					dos.writeInt(highscoreTable[i][j]);
				}
			}
			
			dos.close();
			Resources.setRecord(1, baos.toByteArray());
			Resources.saveRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			Resources.closeQuietly(dos);
		}
	}
	
	public static final void setItemBytes(int settingId, int flags, int itemType) {
		final byte[] M24 = menuTable[24];
		
		M24[3] = 24;
		M24[4] = 25;
	}
	
	private static final void selectItem(int group, int index, int step, boolean reset) {
		byte[][] items = menuItems[group];
		int oldCursorPos = -1;
		byte type = menuTable[group][1];
		
		if(!reset) {
			oldCursorPos = cursorIndex;
		} else if(type == 1) {
			soundCursor = 0;
			
			for(int i = 0; i < index; ++i) {
				if(isItemVisible(group, items, i)) {
					++soundCursor;
				}
			}
		}
		
		if(type == 2) {
			items = subItems;
		}
		
		int count = items.length;
		
		if(group == 26) {
			count = Physics.levelCounts[0] + 1;
		} else if(group == 27) {
			count = Physics.levelCounts[1] + 1;
		}
		
		boolean wrap = type != 2 && type != 5 && type != 3 && (index < 0 || index >= count);
		
		if(wrap) {
			if(index < 0) {
				index = count - 1;
			}
			
			if(index >= count) {
				index = 0;
			}
		} else {
			if(index < 0) {
				index = 0;
			}
			
			if(index >= count) {
				index = count - 1;
			}
		}
		
		if(type == 1) {
			int visibleCount = 0;
			
			for(int i = 0; i < items.length; ++i) {
				if(isItemVisible(group, items, i)) {
					++visibleCount;
				}
			}
			
			int m = soundCursor + step;
			
			if(m < 0) {
				m = visibleCount - 1;
			}
			
			if(m >= visibleCount) {
				m = 0;
			}
			
			soundCursor = m;
		}
		
		// skip hidden items
		if(type != 2 && index >= 0) {
			while(items[index][4] == 0) {
				if(step == 0) {
					step = 1;
				}
				
				index += step;
				
				if(index < 0) {
					if(!reset) {
						index = oldCursorPos;
						break;
					}
					
					index = 0;
					step = -step;
				}
				
				if(index >= count) {
					if(reset) {
						index = 0;
						step = -step;
						continue;
					}
					index = oldCursorPos;
					break;
				}
			}
		}
		
		cursorIndex = index;
		if(wrap || reset) {
			layoutMenu(group, false, true);
		}
		
		okEnabled = true;
		cancelEnabled = true;
		
		if(group == 28 && lastSelected[group] != 15) {
			cancelEnabled = false;
		}
		
		byte[] mi = menuTable[group];
		byte softLeft = okEnabled ? mi[3] : (byte)-1;
		byte softRight = cancelEnabled ? mi[4] : (byte)-1;
		
		if(group == 28 && menuItems[group][cursorIndex][2] == 45) {
			switch(menuItems[group][cursorIndex][3]) {
			case 0:
				Resources.setText(23, Resources.getText(149));
				Resources.setText(32, Resources.getText(33));
				break;
			case 1:
				Resources.setText(23, Resources.getText(150));
				Resources.setText(32, Resources.getText(34));
				break;
			case 2:
				Resources.setText(23, Resources.getText(152));
				Resources.setText(32, Resources.getText(36));
				break;
			case 3:
				Resources.setText(23, Resources.getText(151));
				Resources.setText(32, Resources.getText(35));
				break;
			case 4:
				Resources.setText(23, Resources.getText(153));
				Resources.setText(32, Resources.getText(37));
				break;
			default:
				break;
			}
		}
		
		Display2.setSoftKeys(softLeft, softRight);
		
		if(menuTable[group][1] != 2) {
			int iconWidth = 4;
			// icon of the first item
			byte iconByte = menuItems[group][0][1];
			if(iconByte >= 0) {
				iconWidth = 4 + Display2.getIconWidth(getFontIndex(iconByte));
			}

			setItemBounds(overlayRects[1], itemWidths[cursorIndex], iconWidth);
		} else {
			overlayRects[1][0] = 0;
		}
		
		if(type == 3) {
			if(cursorIndex == 0) {
				caseMode = caseModeIndex;
			} else {
				caseMode = 2;
			}
			
			Resources.setText(158, Resources.getText(159 + caseMode));
			resetCaret();
			
			cursorPos = 0;
			lastCharPos = wordLength(nameBuffer);
		}
	}
	
	public static final int getItemX(int index) {
		return itemWidths[index];
	}
	
	private static final void setItemBounds(int[] sa, int w, int offset) {
		sa[0] = 0;
		
		// too wide: scroll back and forth
		if(w > screenRight) {
			sa[0] = 1;
			sa[2] = w + 2 + 8 - offset << 10;
			sa[3] = Display2.width - 4 - offset << 10;
			sa[4] = 20;
			sa[1] = sa[3];
			sa[5] = 1;
		}
	}
	
	public static final void showMessage(int nvText) {
		overlayShown = true;
		overlayMessage = Resources.getText(nvText);
		
		Display2.setSoftKeys(-1, -1);
		Display2.menuActive = true;
		overlayFrames = 0;
		
		if(menuMode == 2) {
			GameState.onFocusChanged(false);
		}
		
		Display2.repaint();
		
		try {
			Thread.sleep(50L);
		} catch(Exception e) {
			// ignore
		}
	}
	
	private static final void hideMessage() {
		overlayShown = false;
		Display2.refresh();
		Display2.menuActive = menuMode == 2;
		
		if(menuMode == 2) {
			GameState.onFocusChanged(true);
			return;
		}
		refreshMenu();
	}
	
	public static final void refreshView() {
		overlayShown = false;
		Display2.menuActive = menuMode == 2;
		
		Display2.refresh();
		if(menuMode == 2) {
			GameState.onFocusChanged(true);
		}
	}
	
	// returns the start of the next line, or -1 at the end of the text
	private static final int wrapTextLine(int start, String text, Font f, int w) {
		int pos = start;
		int len = text.length();
		
		if(start >= len) {
			return -1;
		}
		
		int lastFit = start;
		
		while(true) {
			if(pos < len) {
				if(text.charAt(pos) > ' ') {
					++pos;
					continue;
				}
				// keep punctuation attached to the preceding word
				char cc;
				if(pos < len - 1 && ((cc = text.charAt(pos + 1)) == '!' || cc == '?' || cc == ':')) {
					pos += 2;
					continue;
				}
			}
			
			int textWidth = Resources.getSubstringWidth(text, start, pos - start, f);
			if(lastFit == start && textWidth > w) {
				// a single word too long for the line: break it
				do {
					--pos;
				} while(Resources.getSubstringWidth(text, start, pos - start, f) > w);
				
				lastFit = pos;
				break;
			}
			
			if(textWidth <= w) {
				lastFit = pos;
			}
			
			if(textWidth > w || pos >= len || text.charAt(pos) == '\n') {
				break;
			}
			
			++pos;
		}
		
		if(lastFit >= len) {
			return lastFit;
		}
		
		return lastFit + 1;
	}
	
	private static final void loadTextItems(int group, Font f, int w, boolean fade) {
		if(fade) {
			showMessage(131);
		}
		
		menuFont = f;
		
		Vector<String> tmpStrings = new Vector<String>();
		
		byte[][] mi = menuItems[group];
		int mis_length = mi.length;
		
		int lastStringLength = 0;
		
		for(int i = 0; i < mis_length; ++i) {
			String text = Resources.getText(getItemId(mi[i]));
			
			int stringEnd;
			for(int stringStart = 0; stringStart >= 0 && (stringEnd = wrapTextLine(stringStart, text, f, w)) >= 0; stringStart = stringEnd) {
				String s1 = text.substring(stringStart, stringEnd).trim();
				int len = s1.length();
				
				if(len > 0 || lastStringLength > 0) {
					tmpStrings.addElement(s1);
				}
				lastStringLength = len;
			}
			
			if(lastStringLength > 0) {
				tmpStrings.addElement("");
				lastStringLength = 0;
			}
		}
		
		byte[] mi0 = menuItems[group][0];
		int mi0Length = mi0.length;
		
		// drop trailing empty lines
		int lastSigIndex = tmpStrings.size();
		
		for(int i = lastSigIndex - 1; i >= 0; --i) {
			String string = (String)tmpStrings.elementAt(i);
			
			if(string.length() > 0) {
				lastSigIndex = i + 1;
				break;
			}
		}
		
		byte[][] subItems = new byte[lastSigIndex][mi0Length];
		Resources.initTextTable(lastSigIndex);
		
		for(int i = 0; i < lastSigIndex; ++i) {
			byte[] mi0_2 = subItems[i];
			
			System.arraycopy(mi0, 0, mi0_2, 0, mi0Length);
			int textId = Resources.registerString((String)tmpStrings.elementAt(i));
			mi0_2[0] = (byte)textId;
		}
		
		Navigator.subItems = subItems;
		
		if(fade) {
			refreshView();
		}
	}
	
	protected static final void setScrollRate(int rate) {
		scrollRate = rate;
		Display2.repaint();
	}
	
	protected static final void onPointerMove(int y) {
		pointerY = y;
		if(Resources.getLoadedCount() > mapLevel(0) && pendingAction < 0) {
			startAction(0, 2000);
		}
		
		if((y & 0x1f) == 0) {
			Display2.repaint();
		}
		
		Display2.update();
	}
	
	protected static final void onLoop() {
		advanceStep();
	}
	
	public static final void loadAppInfo() {
		appInfo[0] = new StringBuffer().append(getAppProperty2("MIDlet-Name")).append("").toString();
		appInfo[1] = new StringBuffer().append(getAppProperty2("MIDlet-Vendor")).append("").toString();
		appInfo[2] = new StringBuffer().append(getAppProperty2("MIDlet-Version")).append("").toString();
		
		int skinIndex = Licensing.findSkin();
		
		if(skinIndex != -1) {
			skinName = Licensing.skinNames[skinIndex];
		} else {
			skinName = null;
		}
		
		int forcedW = Display2.width;
		int forcedH = Display2.height;
		
		playerName = GameState.getStoreName();
		soundDefaultOff = getIntProperty("SOUNDDEFAULTOFF", 1) == 0;
		soundNotPresent = getIntProperty("SOUNDNOTPRESENT", 0) == 0;
		
		Display2.setForcedSize(getIntProperty("FORCEDSCREENWIDTH", forcedW), getIntProperty("FORCEDSCREENHEIGHT", forcedH));
		Display2.softKeysSwapped = (getIntProperty("SOFTKEYSWAP", 0) != 0);
	}
	
	public static final String getAppProperty2(String key) {
		String result;
		
		result = ((MIDlet)Midlet.instance).getAppProperty(key);
		
		if(result != null) {
			result = result.trim();
		}
		
		return result;
	}
	
	private static int getIntProperty(String name, int defaultValue) {
		String value = getAppProperty2(name);
		int i = defaultValue;
		
		if(value != null) {
			try {
				i = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if(value.equals("Y")) {
					i = 1;
				} else if(value.equals("N")) {
					i = 0;
				} else {
					System.out.println("Invalid jad property value: " + value);
				}
			}
		}
		
		return i;
	}
	
	public static int getMenuMode() {
		return menuMode;
	}
	
	public static void setSettingByte(int index, int pos, byte b) {
		menuTable[7][pos] = b;
	}
	
	public static void setDrawHud(boolean drawHud) {
		Navigator.drawHud = drawHud;
	}
}
