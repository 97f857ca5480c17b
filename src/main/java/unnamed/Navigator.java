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

import telvavio.Midlet;

public final class Navigator implements CommandListener {
	
	private static Navigator instance;
	
	public static boolean loaded = false;
	
	private static int bindingIndex;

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
	
	protected static byte[] iconSprites;
	
	protected static byte[][] iconTable;
	
	private static long timerStart;
	private static int timeoutMs;
	/** Loading screen currently shown, -1 if none */
	private static int loadingScreen = -1;
	private static int elapsedMs;
	private static int frameCount;
	
	/** Mode of the navigator */
	public static int menuMode;
	
	private static int startupStep;
	public static int currentMenu = 6;

	public static int cursorIndex;
	private static int visibleCursor;

	private static int scrollOffset;
	public static int scrollPos;
	
	private static byte[] parentMenu;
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

	private static int nextMenu;

	private static int transitionTimer;
	
	private static String[] highscoreNames;
	private static String[] highscoreScores;
	
	private static String[][] highscoreNamesTable;
	private static int[][] highscoreTable;
	
	private static int candidateTableA;
	private static int candidateScoreA;
	
	private static int candidateTableB;
	private static int candidateScoreB;
	
	private static int candidateTableC;
	private static int candidateScoreC;
	
	private static int caseMode = 0;
	private static int caseModeIndex = 0;
	
	private static int cursorPos;
	private static int lastCharPos;
	private static StringBuffer nameBuffer;
	
	private static String lastNameText;
	
	private static int textTopY;
	public static int bottomY;
	public static int iconX;
	public static int iconY;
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
	private static final int[][] marquees = new int[2][6];
	
	private static int[] settings;

	private static volatile boolean overlayShown;
	private static int overlayFrames;
	
	private static boolean menuMusicPlaying = false;
	
	private static long promptStartTime;
	private static int promptElapsed;
	
	private static SoundPlayer soundPlayer;
	private static Navigator unusedInstanceGuard;
	private static Font menuFont = Board.defaultFont;
	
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
	
	private static int loadTotal = 98;
	private static int loadProgress;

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
		Thread t = new Thread(new Board());
		t.start();
	}
	
	public static void pause() {
		if(Board.active) {
			showMessage(132);
			ResourceManager.saveAllRecords();
			stopSound();
			Board.active = false;
		}
	}
	
	protected static final void render(final Graphics g) {
		if(overlayShown) {
			g.setColor(0xff0094ff);
			g.fillRect(0, 0, Board.width, Board.height);
			
			++overlayFrames;
			if(overlayMessage != null) {
				drawOutlinedText(g, Board.smallFont, 0xffffa800, overlayMessage, 5, Board.height - Board.footerHeight - 5, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		
		switch(menuMode) {
		case 0: {
			g.setColor(startupStep < 13 ? 0xffffffff : 0xff0094ff);
			g.fillRect(0, 0, Board.width, Board.height);
			
			if(loadingScreen >= 0 && loadingScreen <= 3) {
				if(loadingScreen == 3) {
					GameState.centerLogo();
				}
				int group = getLoadingImage(loadingScreen);
				if(ResourceManager.isLoaded(group)) {
					Board.drawImage(group, Board.width >> 1, Board.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			boolean showProgress = (startupStep == 11 ||
									startupStep == 12 ||
									startupStep == 13) && !overlayShown;
			if(startupStep >= 2 && startupStep <= 5 && !showProgress) {
				int bw = Board.width * 819 >> 10;
				int bh = Board.height * 20 >> 10;
				final int bx = Board.width * 102 >> 10;
				final int by = Board.height * 1000 >> 10;
				int pw = Board.width * 798 >> 10;
				int ph = Board.height * 20 >> 10;
				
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
				final int progressW = (pw << 10) / loadTotal * loadProgress >> 10;
				
				g.setColor(0xff012d77);
				g.fillRect(bx, by, bw, bh);
				g.setColor(0xffa5e1ff);
				g.fillRect(px, py, progressW, ph);
			} else if(showProgress) {
				int hintY = Board.height - Board.smallFont.getHeight() - 5;
				g.setFont(Board.smallFont);
				Licensing.drawNotice(g, ResourceManager.getText(154), Board.width >> 1, hintY, Graphics.HCENTER | Graphics.TOP, 0xfffe9b26, 0);
			}
			++frameCount;
			break;
		}
		case 1: {
			int group = currentMenu;
			
			g.setColor(0xff0094ff);
			g.fillRect(0, 0, Board.width, Board.height);
			
			byte itemType = menuTable[group][1];
			byte[] menuInfo = menuTable[group];
			byte[][] menuItems = Navigator.getItemList(group);
			
			if(menuItems != null) {
				int length = menuItems.length;
				GameState.paintMenu(g, group, cursorIndex, 4, textY - 4);
				
				Splash.draw(g);
				
				// icon at the bottom of the header
				if(iconIndex >= 0) {
					int iconY = getHeaderBottom() - ResourceManager.getHeight(iconIndex) - 4;
					int iconX;
					if(iconMirror) {
						iconX = 4;
					} else {
						iconX = Board.width - ResourceManager.getWidth(iconIndex) - 4;
					}
					
					g.drawImage(ResourceManager.getImage(iconIndex), iconX, iconY, Graphics.TOP | Graphics.LEFT);
				}
				
				g.setColor(0xffa5e1ff);
				g.setColor(0xffa5e1ff);
				
				int titleId = getTitleTextId(group);
				// if there is a header icon, draw it and move the title over
				int headerX = 2;
				byte iconByte = menuInfo[2];
				if(iconByte > 0) {
					headerX += ResourceManager.getWidth(iconByte) + 1;
					drawIcon(iconByte, 2, 2);
				}
				// title at the top
				if(titleId != -1) {
					if(marquees[0][0] != 0) {
						headerX = Board.width - advanceMarquee(marquees[0]);
					}
					drawOutlinedText(g, Board.titleFont, 0xffffffff, ResourceManager.getText(titleId), headerX, 2, Graphics.LEFT | Graphics.TOP);
				}
				if(length > 0) {
					Navigator.layoutMenu(currentMenu, true, false);
					int listY = (Navigator.scrollPos + 512 >> 10) + itemY;
					
					Board.saveClip();
					
					Board.drawMenuBox(g, 4, itemY, screenRight, itemHeight);
					
					switch(itemType) {
					case 3:
						// name input
						drawTextEditor(g, nameBuffer, 31);
						break;
					case 6: {
						// score summary
						Font font = Board.defaultFont;
						if(bottomY - textTopY - 3 * (Board.lineHeight + 2) < Board.lineHeight + 2) {
							font = Board.smallFont;
						}
						
						g.setFont(font);
						int boxHeight = g.getFont().getHeight() + 2;
						if(boxHeight * 3 > bottomY - (getHeaderBottom() + lineHeight)) {
							boxHeight = g.getFont().getHeight() + 1;
						}
						
						final int scoreY = textTopY + (bottomY - textTopY - boxHeight * 3 >> 1);
						
						int scoreW = ResourceManager.getWidth(22);
						int scoreH = ResourceManager.getHeight(22);
						
						int scoreOff;
						// cup icon offset
						if(font.getHeight() > scoreH) {
							scoreOff = font.getHeight() - scoreH >> 1;
						} else {
							scoreOff = scoreH - font.getHeight() >> 1;
						}
						
						ResourceManager.setVarText(7, "" + Lanes.getScore());
						ResourceManager.setVarText(8, "" + GameState.floorReached);
						ResourceManager.setVarText(9, "" + GameState.bestCombo);
						
						int w3 = font.stringWidth(ResourceManager.getText(7));
						int w8 = font.stringWidth(ResourceManager.getText(8));
						int w9 = font.stringWidth(ResourceManager.getText(9));
						
						int wmax = Math.max(0, w3);
						wmax = Math.max(wmax, w8);
						
						int maxWidth = Math.max(wmax, w9);
						drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(7), 4, scoreY, Graphics.LEFT | Graphics.TOP);
						
						if(rankA >= 0 && Lanes.getScore() > 0) {
							Board.drawImage(22, maxWidth + 4 + 2, scoreY + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankA + 1), maxWidth + 4 + 4 + scoreW, scoreY, Graphics.LEFT | Graphics.TOP);
						}
						
						int text8Y = scoreY + boxHeight;
						drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(8), 4, text8Y, Graphics.LEFT | Graphics.TOP);
						
						if(rankB >= 0 && GameState.floorReached > 0) {
							Board.drawImage(22, maxWidth + 4 + 2, text8Y + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankB + 1), maxWidth + 4 + 4 + scoreW, text8Y, Graphics.LEFT | Graphics.TOP);
						}
						
						int text9Y = text8Y + boxHeight;
						drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(9), 4, text9Y, Graphics.LEFT | Graphics.TOP);
						
						if(rankC >= 0 && GameState.bestCombo > 0) {
							Board.drawImage(22, maxWidth + 4 + 2, text9Y + scoreOff, Graphics.LEFT | Graphics.TOP);
							g.drawString("" + (rankC + 1), maxWidth + 4 + 4 + scoreW, text9Y, Graphics.LEFT | Graphics.TOP);
						}
						break;
					}
					default:
						if(itemType == 5) {
							drawHighscores(g, listY);
							break;
						}
						if(group == 6) {
							drawHelpText(g, menuItems, length, listY);
							break;
						}
						if(group != 26 && group != 27) {
							if(menuItems[0][1] >= 0) {
								drawIconItems(g, group, menuItems, length, listY);
								break;
							}
							drawTextItems(g, group, menuItems, length, listY);
							break;
						}
						drawChoiceItems(g, group, menuItems, length, listY);
						break;
					}
					
					Board.restoreClip();
					
					// up/down arrows
					if(drawHud && (scrollingUp || isSoftKeyAction(itemType))) {
						Board.drawSprite(0, Board.width >> 1, getHeaderBottom() + 2, 0);
					}
					if(drawHud && (canScrollDown || isSoftKeyAction(itemType))) {
						Board.drawSprite(0, Board.width >> 1, textY + 2, 1);
					}
				}
			}
			break;
		}
		case 2:
			GameState.paint(g);
			break;
		default:
			System.out.println("Invalid menu mode: " + menuMode);
			break;
		}
		
		GameState.runOverride(g);
	}

	private static final boolean isInputActive() {
		if(InputController.isActive() || Board.isBusy()) {
			return true;
		}
		return false;
	}

	private static final void showLoadingScreen(final int screen, final int timeout) {
		timerStart = Board.getTimeMillis();
		timeoutMs = 2000;
		loadingScreen = screen;
		
		// unloading the last loading screen
		final int group = getLoadingImage(loadingScreen - 1);
		if(group >= 0) {
			ResourceManager.releaseResource(group);
		}
		ResourceManager.ensureLoaded(getLoadingImage(loadingScreen));
		Board.repaint();
	}

	private static final void tickLoadingScreen(boolean skip) {
		if(skip) {
			finishLoadingScreen();
			return;
		}
		elapsedMs = (int)(Board.getTimeMillis() - timerStart);
		if(elapsedMs > timeoutMs) {
			finishLoadingScreen();
		}
	}

	private static void finishLoadingScreen() {
		if(loadingScreen >= 0) {
			advanceStep();
			int group = getLoadingImage(loadingScreen);
			
			if(group >= 0) {
				// release the loading screen's resource
				ResourceManager.releaseResource(group);
			}
			loadingScreen = -1;
		}
	}
	
	protected static final void update() {
		if(overlayShown) {
			return;
		}
		if(menuMode == 0) {
			switch(startupStep) {
			case 0:
				loadingScreen = -1;
				advanceStep();
				return;
			case 1: {
				String[] recordNames = new String[5];
				recordNames[0] = "opt";
				recordNames[1] = "his";
				recordNames[2] = "num";
				recordNames[3] = "rep1";
				ResourceManager.setRecordNames(recordNames);
				
				settings = ResourceManager.readIntRecord(0);
				
				if(ResourceManager.consumeStoreStatus() == 1) {
					resetSettings(true);
				} else if(settings.length != 24) {
					// settings outdated
					ResourceManager.deleteRecord(0);
					resetSettings(true);
					ResourceManager.markDirty(0);
				}
				
				loadHighscores();
				
				GameState.gameMode = settings[5];
				GameState.tempo = settings[6];
				// key bindings and jump mode saved by the key-setting menu and action 16
				if(settings[11] != 0) {
					System.arraycopy(settings, 11, Keys.key, 0, 5);
				}
				Keys.jumpMode = settings[16];
				
				if(GameState.gameMode == 0) {
					Lanes.startPos = settings[7];
				} else {
					Lanes.startPos = settings[8];
				}
				
				Lanes.unlockedStart[0] = settings[9];
				Lanes.unlockedStart[1] = settings[10];
				
				int i = settings[2];
				if(skinName != null) {
					ResourceManager.loadLanguage(skinName);
					settings[2] = ResourceManager.languageIndex;
				} else {
					if(i == 6) {
						i = 0;
					}
					
					ResourceManager.setLanguage(i);
				}
				
				Licensing.verify();
				
				advanceStep();
				return;
			}
			case 2:
				// loading resources
				if(ResourceManager.getResourceCount() == 0) {
					ResourceManager.initResources();
					return;
				}
				break;
			case 3: {
				Board.resetFrame();
				
				layoutScreen();
				
				parentMenu = new byte[menuTable.length];
				parentMenu[0] = 23;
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
				int height = ResourceManager.getHeight(7);
				for(int k = 0; k < height; ++k) {
					if(ResourceManager.getValueAt(7, k, 0) == 0) {
						int level = ResourceManager.getValueAt(7, k, 1);
						
						byte[][] m33 = menuItems[33];
						final int oldSize = m33.length;
						byte[][] newM33 = new byte[oldSize + 1][6];
						
						for(int j = 0; j < oldSize; ++j) {
							System.arraycopy(m33[j], 0, newM33[j], 0, 6);
						}
						
						byte[] item = newM33[oldSize];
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
				GameState.initGame();
				advanceStep();
				return;
			case 5:
				tickLoadingScreen(isInputActive());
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
				if(loadingScreen >= 0) {
					tickLoadingScreen(isInputActive());
					return;
				}
				showLoadingScreen(1, 2000);
				return;
			case 12:
				if(loadingScreen >= 0) {
					tickLoadingScreen(isInputActive());
					return;
				}
				showLoadingScreen(2, 2000);
				return;
			case 13:
				if(loadingScreen >= 0) {
					tickLoadingScreen(isInputActive());
					return;
				}
				showLoadingScreen(3, 2000);
				return;
			case 14:
				if(soundNotPresent) {
					showPromptCountdown();
					
					promptStartTime = Board.getTimeMillis();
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
		
		if(!handleSoftKeys() && !GameState.tickMenuTimer()) {
			if(menuMode == 2) {
				if(transitionTimer < 0) {
					GameState.updateGame();
				} else if(--transitionTimer == 0) {
					if(settingsChanged) {
						saveSettingsToStore();
					}
					enterMenu(nextMenu, false);
				} else if(GameState.levelEnding && Game.playerY <= Board.height) {
					GameState.runGame();
				}
			}
			if(menuMode == 1) {
				Splash.run();
				int group = currentMenu;
				byte type = menuTable[group][1];
				
				if(type != 3 && currentMenu != 34) {
					if(Board.isPreviousPressed()) {
						selectItem(currentMenu, cursorIndex - 1, -1, false);
					}
					if(Board.isNextPressed()) {
						selectItem(currentMenu, cursorIndex + 1, 1, false);
					}
					if(Board.isFirePressed()) {
						openItem();
					}
					
					if(currentMenu == 29) {
						promptElapsed = (int)(Board.getTimeMillis() - promptStartTime);
						if(promptElapsed >= 9999) {
							startupStep++;
							setMode(0);
							return;
						}
						
						showPromptCountdown();
						refreshMenu();
						return;
					}
				} else if(currentMenu != 34) {
					handleTextInput();
					if(currentMenu != 31) {
						if(currentMenu == 34) {
							if(isBlank(nameBuffer.toString())) {
								Board.setSoftKeys(-1, menuTable[currentMenu][4]);
								okEnabled = false;
								cancelEnabled = true;
								return;
							}
							Board.setSoftKeys(menuTable[currentMenu][3], menuTable[currentMenu][4]);
							okEnabled = true;
							cancelEnabled = true;
						}
						return;
					}
					if(!isBlank(nameBuffer.toString())) {
						Board.setSoftKeys(menuTable[currentMenu][3], -1);
						okEnabled = true;
						cancelEnabled = false;
					} else {
						Board.setSoftKeys(-1, -1);
						okEnabled = false;
						cancelEnabled = false;
					}
				} else if(currentMenu == 34) {
					// key rebinding: take the first pressed key
					int key = 0;
					
					if(Board.isKeyPressed(32)) {
						key = 32;
					} else if(Board.isKeyPressed(64)) {
						key = 64;
					} else if(Board.isKeyPressed(128)) {
						key = 128;
					} else if(Board.isKeyPressed(256)) {
						key = 256;
					} else if(Board.isKeyPressed(512)) {
						key = 512;
					} else if(Board.isKeyPressed(1024)) {
						key = 1024;
					} else if(Board.isKeyPressed(2048)) {
						key = 2048;
					} else if(Board.isKeyPressed(4096)) {
						key = 4096;
					} else if(Board.isKeyPressed(8192)) {
						key = 8192;
					} else if(Board.isKeyPressed(16384)) {
						key = 16384;
					} else if(Board.isKeyPressed(Board.POUND)) {
						key = Board.POUND;
					} else if(Board.isKeyPressed(Board.STAR)) {
						key = Board.STAR;
					}
					
					if(key != 0) {
						bindKey(key);
						
						settings[11] = Keys.key[0];
						settings[12] = Keys.key[1];
						settings[15] = Keys.key[4];
						settings[13] = Keys.key[2];
						settings[14] = Keys.key[3];
						
						saveSettingsToStore();
						handleAction(24, -1);
					}
				}
			}
			return;
		}
	}
	
	private static void bindKey(int keyBit) {
		switch(bindingIndex) {
		case 0:
			Keys.key[0] = Board.LEFT | keyBit;
			break;
		case 1:
			Keys.key[1] = Board.RIGHT | keyBit;
			break;
		case 2:
			Keys.key[2] = keyBit;
			break;
		case 4:
			Keys.key[4] = Board.UP | keyBit;
			break;
		default:
			Keys.key[3] = keyBit;
			break;
		}
		
		for(int i = 0; i < Keys.key.length; ++i) {
			if(i != bindingIndex) {
				// remove the key from any other binding
				if((Keys.key[i] & keyBit) == keyBit) {
					Keys.key[i] &= ~keyBit;
				}
			}
		}
	}
	
	public static final void handleTextInput() {
		if(Board.isKeyPressed(Board.UP)) {
			selectItem(currentMenu, cursorIndex - 1, -1, false);
		}
		if(Board.isKeyPressed(Board.DOWN)) {
			selectItem(currentMenu, cursorIndex + 1, 1, false);
		}
		if(Board.isKeyPressed(Board.STAR)) {
			handleAction(62, -1);
		}
		if(Board.isKeyPressed(Board.FIRE)) {
			openItem();
		}
		if(Board.isKeyPressed(Board.LEFT)) {
			moveCursor(-1);
		}
		if(Board.isKeyPressed(Board.RIGHT)) {
			moveCursor(1);
		}
		
		if(Board.pendingKey == -8) {
			deleteChar();
			Board.pendingKey = Integer.MAX_VALUE;
		}
		
		for(int i = 0; i <= 9; ++i) {
			int key = 32 << i;
			
			if(Board.isKeyPressed(key)) {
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
				
				char newc = Board.getKeyChar();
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
		Font font = Board.defaultFont;
		
		if(bottomY - textTopY - 5 * (Board.lineHeight + 2) < Board.lineHeight + 2) {
			font = Board.smallFont;
		}
		
		g.setFont(font);
		int boxHeight = g.getFont().getHeight() + 2;
		ResourceManager.getHeight(32);
		
		int boxY = headerHeight;
		Board.saveClip();
		Board.setClipBounds(0, 0, Board.width, Board.height);
		
		final int boxRight = screenRight - 1;
		
		int scoreW = ResourceManager.getWidth(22);
		int scoreH = ResourceManager.getHeight(22);
		
		int scoreOff;
		
		if(font.getHeight() > scoreH) {
			scoreOff = font.getHeight() - scoreH >> 1;
		} else {
			scoreOff = scoreH - font.getHeight() >> 1;
		}
		
		ResourceManager.setVarText(7, "" + Lanes.getScore());
		ResourceManager.setVarText(8, "" + GameState.floorReached);
		ResourceManager.setVarText(9, "" + GameState.bestCombo);
		
		int w3 = font.stringWidth(ResourceManager.getText(7));
		int w8 = font.stringWidth(ResourceManager.getText(8));
		int w9 = font.stringWidth(ResourceManager.getText(9));
		
		int wm = Math.max(0, w3);
		wm = Math.max(wm, w8);
		
		int maxWidth = Math.max(wm, w9);
		
		drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(7), 4, boxY, Graphics.LEFT | Graphics.TOP);
		
		if(rankA >= 0 && Lanes.getScore() > 0) {
			Board.drawImage(22, maxWidth + 4 + 2, boxY + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankA + 1), maxWidth + 4 + 4 + scoreW, boxY, Graphics.LEFT | Graphics.TOP);
		}
		
		int text8Y = boxY + boxHeight;
		drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(8), 4, text8Y, Graphics.LEFT | Graphics.TOP);
		
		if(rankB >= 0 && GameState.floorReached > 0) {
			Board.drawImage(22, maxWidth + 4 + 2, text8Y + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankB + 1), maxWidth + 4 + 4 + scoreW, text8Y, Graphics.LEFT | Graphics.TOP);
		}
		
		int text9Y = text8Y + boxHeight;
		drawOutlinedText(g, font, 0xffffffff, ResourceManager.getText(9), 4, text9Y, Graphics.LEFT | Graphics.TOP);
		
		if(rankC >= 0 && GameState.bestCombo > 0) {
			Board.drawImage(22, maxWidth + 4 + 2, text9Y + scoreOff, Graphics.LEFT | Graphics.TOP);
			drawOutlinedText(g, font, 0xffffffff, "" + (rankC + 1), maxWidth + 4 + 4 + scoreW, text9Y, Graphics.LEFT | Graphics.TOP);
		}
		
		int y;
		if(font == Board.smallFont) {
			y = text9Y + boxHeight;
		} else {
			y = text9Y + (boxHeight * 2);
		}
		
		String txt = text.toString().trim();
		char cursorChar = text.charAt(cursorPos);
		
		int cursorOff = 0;
		
		for(int i = 0; i < cursorPos; ++i) {
			cursorOff += ResourceManager.getCharWidth(text.charAt(i), font);
		}
		
		int boxScroll = 0;
		int boxXScrollOff = cursorOff + 4 + 1;
		
		int charW;
		if(caretTimer < 0) {
			charW = ResourceManager.getCharWidth(cursorChar, font);
		} else {
			charW = ResourceManager.getCharWidth(currentChar, font);
		}
		
		if(boxXScrollOff + charW > boxRight) {
			boxScroll = charW + boxXScrollOff - boxRight;
		}
		boxXScrollOff -= boxScroll;
		
		int boxW = font.charWidth('W') * 3 + 5 - font.stringWidth(txt) >> 1;
		String label = ResourceManager.getText(175);
		int caretX = boxXScrollOff + (font.stringWidth(label) + 3);
		// blinking cursor
		if((Board.getTicks() & 3) != 0) {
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
		
		Board.saveClip();
		Board.setClipBounds(4, y, boxRight, boxHeight);
		
		g.setColor(0xffffffff);
		g.drawString(txt, (font.charWidth('W') * 3 + 5 - font.stringWidth(txt) >> 1) + 5 - boxScroll + labelX, y + 1, Graphics.LEFT | Graphics.TOP);
		
		Board.restoreClip();
		Board.restoreClip();
	}
	
	private static final boolean isNameBlank() {
		String trimmed = trimmedName(nameBuffer.toString(), false);
		return trimmed.length() == 0 ? true : false;
	}
	
	private static final void advanceStep() {
		Board.refresh();
		++startupStep;
	}
	
	private static final void resetSettings(boolean full) {
		if(settings == null) {
			settings = new int[24];
		}
		
		if(full) {
			settings[2] = 6;
		}
		
		settings[5] = 0;
		settings[6] = 0;
		settings[7] = 0;
		settings[8] = 0;
		settings[9] = 0;
		settings[10] = 0;
		
		GameState.gameMode = 0;
		GameState.tempo = 0;
		Lanes.startPos = 0;
		
		Lanes.unlockedStart[0] = 0;
		Lanes.unlockedStart[1] = 0;
		
		if(full) {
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

	private static final StringBuffer fillNameBuffer(String string, int settingsOffset, int length) {
		StringBuffer nameBuffer = new StringBuffer(length);
		nameBuffer.insert(0, string);
		nameBuffer.setLength(length);
		
		for(int i = string.length(); i < length; ++i) {
			// pad with spaces
			nameBuffer.setCharAt(i, ' ');
		}
		// also store the characters in the settings
		if(settingsOffset > 0) {
			for(int j = settingsOffset, stop = settingsOffset + length; j < stop; ++j) {
				settings[j] = nameBuffer.charAt(j - settingsOffset);
			}
		}
		
		return nameBuffer;
	}
	
	private static final void loadHighscores() {
		highscoreNamesTable = new String[6][5];
		highscoreTable = new int[6][5];
		
		byte[] BLANK_3CHAR_NAME = new byte[3];
		byte[] data = ResourceManager.loadRecord(1, false);
		
		if(ResourceManager.consumeStoreStatus() != 1) {
			DataInputStream dis = ResourceManager.openStream(data);
			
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
				ResourceManager.closeQuietly(dis);
			}
			return;
		}
	}
	
	private static final String trimmedName(String src, boolean blankAsEmpty) {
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
		
		if(blankAsEmpty && (len == 0) || name == null) {
			return "";
		} else {
			return name.toString().trim();
		}
	}
	
	protected static final void resume() {
		Board.refresh();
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
				openPauseMenu(true);
			}
		}
	}
	
	private static void openPauseMenu(boolean flag) {
		if(menuMode == 2) {
			if(transitionTimer > 0) {
				transitionTimer = -1;
				enterMenu(nextMenu, false);
				return;
			}
			GameState.pauseStartTime = System.currentTimeMillis();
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
			bottom += ResourceManager.getHeight(iconIndex);
			bottom += 4;
		}
		return bottom;
	}
	
	protected static final int getItemType(int menuId) {
		return menuTable[menuId][1];
	}
	
	private static final int getTitleTextId(int menuId) {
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
	
	public static final void runAction(int action) {
		handleAction(action, -1);
	}

	private static final void showPromptCountdown() {
		String source = ResourceManager.getText(92);
		
		if(settings[0] != 0) {
			source = ResourceManager.getText(91);
		}
		
		ResourceManager.setVarText(22, source, String.valueOf(Board.toSeconds(10999 - promptElapsed)));
	}

	private static void handleAction(int action, int argument) {
		switch(action) {
		case 1:
			if(GameState.gameMode == 0) {
				enterMenu(26, true);
			} else {
				enterMenu(27, true);
			}
			parentMenu[currentMenu] = 15;
			return;
		case 4:
			textBox = new TextBox(null, nameBuffer.toString().trim(), 3, 0);
			okCommand = new Command(ResourceManager.getText(67), Command.OK, 0);
			cancelCommand = new Command(ResourceManager.getText(31), Command.BACK, 0);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(instance);
			Display.getDisplay(Midlet.instance).setCurrent(textBox);
			return;
		case 5:
			Lanes.startPos = argument;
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
			texts[1] = ResourceManager.getText(123);
			ResourceManager.setVarText(17, texts);
			ResourceManager.setVarText(16, "*");
			enterMenu(3, true);
			return;
		}
		case 12:
			bindingIndex = 0;
			ResourceManager.setVarText(11, ResourceManager.getText(165));
			enterMenu(34, true);
			return;
		case 13:
			bindingIndex = 1;
			ResourceManager.setVarText(11, ResourceManager.getText(166));
			enterMenu(34, true);
			return;
		case 15:
			skipIntro = false;
			enterMenu(0, false);
			return;
		case 16:
			if(Keys.jumpMode == 0) {
				settings[16] = 1;
				Keys.jumpMode = 1;
			} else {
				settings[16] = 0;
				Keys.jumpMode = 0;
			}
			saveSettingsToStore();
			
			if(Keys.jumpMode == 0) {
				ResourceManager.setVarText(5, ResourceManager.getText(92));
			} else {
				ResourceManager.setVarText(5, ResourceManager.getText(91));
			}
			refreshMenu();
			return;
		case 17:
			bindingIndex = 2;
			ResourceManager.setVarText(11, ResourceManager.getText(167));
			enterMenu(34, true);
			return;
		case 18:
			bindingIndex = 3;
			ResourceManager.setVarText(11, ResourceManager.getText(168));
			enterMenu(34, true);
			return;
		case 19:
			bindingIndex = 4;
			ResourceManager.setVarText(11, ResourceManager.getText(169));
			enterMenu(34, true);
			return;
		case 20:
			openItem();
			return;
		case 21:
			GameState.tempo = argument;
			settings[6] = argument;
			saveSettingsToStore();
			handleAction(24, -1);
			return;
		case 22:
			enterMenu(17, true);
			parentMenu[currentMenu] = 15;
			return;
		case 23:
			handleAction(24, -1);
			return;
		case 24:
			// back to the parent menu
			if((parentMenu[currentMenu] & 0xff) != 254) {
				enterMenu(parentMenu[currentMenu], false);
				return;
			}
			handleAction(25, -1);
			return;
		case 25:
			Board.setSoftKeys(-1, 9);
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
				GameState.startGame(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setMode(2);
			return;
		case 29:
			GameState.gameMode = argument;
			if(argument == 0) {
				Lanes.startPos = settings[7];
			} else {
				Lanes.startPos = settings[8];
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
			ResourceManager.deleteAllRecords();
			resetSettings(false);
			saveDirty = false;
			loadHighscores();
			hideMessage();
			handleAction(24, -1);
			return;
		default:
			if(action == 52) {
				Board.handleOption(argument);
				return;
			}
			if(action == 45) {
				// language selected
				ResourceManager.setLanguage(argument);
				showMessage(131);
				settings[2] = ResourceManager.languageIndex;
				saveSettingsToStore();
				refreshAppTexts();
				hideMessage();
				if(startupStep >= 15) {
					handleAction(24, -1);
					return;
				}
				++startupStep;
				setMode(0);
				update();
				return;
			}
			if(action == 62) {
				// cycle the input case mode
				if(cursorIndex == 0) {
					caseModeIndex = (caseModeIndex + 1) % 3;
					ResourceManager.setText(158, ResourceManager.getText(159 + caseModeIndex));
					caseMode = caseModeIndex;
					resetCaret();
					return;
				}
			} else if(action == 38) {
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
			} else if(action == 39) {
				deleteChar();
				if(isBlank(nameBuffer.toString())) {
					Board.setSoftKeys(-1, menuTable[currentMenu][4]);
					return;
				}
			} else {
				if(action == 44) {
					if(argument < 0) {
						argument = 0;
					}
					// display scores
					showHighscoreList(highscoreNamesTable[argument], highscoreTable[argument]);
					
					switch(argument) {
					case 0:
					case 3:
						ResourceManager.setVarText(10, ResourceManager.getText(59));
						enterMenu(32, true);
						return;
					case 1:
					case 4:
						ResourceManager.setVarText(10, ResourceManager.getText(60));
						enterMenu(32, true);
						return;
					case 2:
					case 5:
						ResourceManager.setVarText(10, ResourceManager.getText(61));
						enterMenu(32, true);
						break;
					default:
						break;
					}
					return;
				}
				if(action == 47) {
					int persKey = argument;
					int old = settings[persKey];
					boolean isVolume = persKey == 0;
					settings[persKey] = old == 0 ? 50 : 0;
					soundPlayer.setVolume(settings[0], settings[0]);
					if(isVolume && (currentMenu != 15 || parentMenu[15] != 9)) {
						playMenuMusic(true);
					}
					refreshMenu();
					return;
				}
				if(action == 30) {
					if(settings[0] == 0) {
						settings[0] = 50;
					}
					
					// the sound prompt ends the start-up, as its time-out does
					++startupStep;
					enterMenu(0, false);
					saveSettingsToStore();
					refreshMenu();
					return;
				}
				if(action == 31) {
					settings[0] = 0;
					++startupStep;
					enterMenu(0, false);
					saveSettingsToStore();
					refreshMenu();
					return;
				}
				if(action == 48) {
					settings[1] = settings[1] == 0 ? 1 : 0;
					refreshMenu();
					return;
				}
				if(action == 2) {
					Display.getDisplay(Midlet.instance).setCurrent(null);
					try {
						pause();
						Launcher.launch(Midlet.instance, playerName);
					} catch (Exception e) {
						Display.getDisplay(Midlet.instance).setCurrent(Board.getDisplayable());
						return;
					}
				} else if(action != 3) {
					GameState.overrideCommand(action);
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
			// the keypad editor works on three places
			nameBuffer = fillNameBuffer(nameBuffer.toString(), -1, 3);
			Display.getDisplay(Midlet.instance).setCurrent(Board.getDisplayable());
		}
		
		if(command == cancelCommand) {
			Display.getDisplay(Midlet.instance).setCurrent(Board.getDisplayable());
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
	
	private static final int getLoadingImage(int screen) {
		switch(screen) {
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
		lineHeight = Board.getSpriteHeight(0) + 3;
		headerHeight = 2 + Board.margin + 1 + Math.abs(0);
		if(currentMenu == 16 || currentMenu == 17) {
			headerHeight += (Board.getSpriteHeight(5) >> 1) + lineHeight;
		}
		
		textTopY = headerHeight + lineHeight;
		
		int bottom = Board.height - ResourceManager.getHeight(15) - 2 - 1;
		menuTop = bottom;
		topY = bottom;
		textY = bottomY = bottom - lineHeight;
		
		screenRight = Board.width - 8;
	}
	
	private static final void refreshAppTexts() {
		ResourceManager.setVarText(1, appInfo[0], appInfo[2]);
		boolean swapped = Board.softKeysSwapped;
		
		String left = ResourceManager.getText(swapped ? 171 : 170);
		String right = ResourceManager.getText(swapped ? 170 : 171);
		ResourceManager.setVarText(14, new String[] {
			left,
			right
		});
		playerName = GameState.getStoreName();
		GameState.initRegistration();
	}
	
	private static final void removeMenuItem(final int menu, final int textId) {
		byte[][] items = menuItems[15];
		final int initialSize = items.length;
		int foundAt = -1;
		
		for(int i = 0; i < initialSize; ++i) {
			if(getItemTextId(items[i]) == textId) {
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

	private static void playMenuMusic(boolean b) {
		updateSoundPlayer(8, true, true);
		menuMusicPlaying = true;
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
			Board.logException(e);
		}
		menuMusicPlaying = false;
	}

	public static final void prepareHighscores(int tabA, int sA, byte[] ccA, int tabB, int sB, byte[] ccB, int tabC, int sC, byte[] ccC) {
		settings[9] = Lanes.unlockedStart[0];
		settings[10] = Lanes.unlockedStart[1];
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
			scheduleMenu(10);
			return;
		}
		scheduleMenu(31);
	}
	
	private static final boolean prepareHighscoreEntry(int table, int score, byte[] foundCCs) {
		boolean found = findHighscoreRank(table, score) >= 0;
		
		switch(table) {
		case 0:
		case 3:
			rankA = findHighscoreRank(table, score);
			if(found) {
				candidateTableA = table;
				candidateScoreA = score;
			}
			break;
		case 1:
		case 4:
			rankB = findHighscoreRank(table, score);
			if(found) {
				candidateTableB = table;
				candidateScoreB = score;
			}
			break;
		case 2:
		case 5:
			rankC = findHighscoreRank(table, score);
			if(found) {
				candidateTableC = table;
				candidateScoreC = score;
			}
			break;
		default:
			Board.log("Unknown table for prepareHighscoreEntry : " + table);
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
			score = candidateScoreA;
			pos = findHighscoreRank(tableIndex, score);
			break;
		case 1:
		case 4:
			tableIndex = candidateTableB;
			score = candidateScoreB;
			pos = findHighscoreRank(tableIndex, score);
			break;
		case 2:
		case 5:
			tableIndex = candidateTableC;
			score = candidateScoreC;
			pos = findHighscoreRank(tableIndex, score);
			break;
		default:
			Board.log("Unknown table for addLocalHighscoreCandidate : " + table);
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
				names[pos] = ResourceManager.getText(156);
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
					int numWidth = ResourceManager.getStringWidth(num, Board.defaultFont);
					
					ResourceManager.setFittedString(trimmedName(names[rank], true), rank, screenRight - numWidth - 8, Board.defaultFont);
					highscoreNames[rank] = ResourceManager.getFittedString(rank);
					highscoreScores[rank] = num;
				} else {
					highscoreNames[rank] = ResourceManager.getText(157);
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
	
	static final boolean isItemVisible(int group, byte[][] items, int i) {
		boolean visible = items[i][4] != 0;
		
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
		int rowHeight = getRowHeight(menuItems[0]);
		int stringAdjust = rowHeight - Board.lineHeight >> 1;
		byte menuType = menuTable[group][1];
		int iconSprite = getIconSprite(menuItems[0][1]);
		int iconWidth = Board.getSpriteWidth(iconSprite);
		int iconHeight = Board.getSpriteHeight(iconSprite);
		int iconAdjust = 0;
		
		if(iconHeight < rowHeight) {
			iconAdjust = rowHeight - iconHeight >> 1;
		}
		
		// widest visible item text, for centering
		int maxWidth = 0;
		
		for(int i = 0, loopLength = menuItems.length; i < loopLength; ++i) {
			int textRef;
			int textWidth;
			if((menuType != 1 || menuItems[i][4] != 0) && (textRef = getItemTextId(menuItems[i])) != -1
					&& (textWidth = ResourceManager.getTextWidth(textRef, Board.defaultFont)) > maxWidth) {
				maxWidth = textWidth;
			}
		}
		
		int itemX = Board.width - (maxWidth - iconWidth - 4) >> 1;
		
		int minX = iconWidth + 8;
		if(itemX < minX) {
			itemX = minX;
		}
		
		int[] m = marquees[1];
		boolean visible = true;
		
		for(int i = 0; i < length; ++i) {
			if(menuType != 1 || isItemVisible(group, menuItems, i)) {
				if(lineY > 0) {
					byte[] item = menuItems[i];
					int id = getItemTextId(item);
					int opened = menuItems[i][4];
					
					if(visible = isItemVisible(group, menuItems, i)) {
						if(item[1] >= 0) {
							// icon on the left
							drawIcon(item[1], itemX - 4, lineY + iconAdjust);
						}
						
						int color = i == cursorIndex ? 0xffffa800 : 0xffffffff;
						// grey
						if(opened == 0) {
							color = 0xff2c2929;
						}
						
						// selected item too wide: scroll it
						if(i == cursorIndex && m[0] != 0) {
							int x = Board.width - advanceMarquee(m);
							drawOutlinedText(g, Board.defaultFont, color, ResourceManager.getText(id), x, lineY + stringAdjust, Graphics.LEFT | Graphics.TOP);
						} else {
							drawOutlinedText(g, Board.defaultFont, color, ResourceManager.getFittedString(i), itemX, lineY + stringAdjust, Graphics.LEFT | Graphics.TOP);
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
		int centerX = Board.width >> 1;
		int itemY = startY;
		byte type = menuTable[group][1];
		
		Font font = type != 2 ? Board.defaultFont : menuFont;
		int fontHeight = font.getHeight();
		
		int[] m = marquees[1];
		
		for(int i = 0; i < length; ++i) {
			if(type != 1 || isItemVisible(group, menuItems, i)) {
				byte[] item = menuItems[i];
				int opened = menuItems[i][4];
				
				if(isItemVisible(group, menuItems, i)) {
					int id;
					if(itemY > 0 && (id = getItemTextId(item)) != -1) {
						int color = i == cursorIndex && type != 2 && type != 5 ? 0xffffa800 : 0xffffffff;
						// grey
						if(opened == 0) {
							color = 0xff2c2929;
						}
						
						if(type != 2) {
							if(i == cursorIndex && m[0] != 0) {
								int x = Board.width - advanceMarquee(m);
								drawOutlinedText(g, font, GameState.identity(color), ResourceManager.getText(id), x, itemY, Graphics.LEFT | Graphics.TOP);
							} else {
								int x = centerX - (ResourceManager.measureString(ResourceManager.getFittedString(i), font) >> 1);
								drawOutlinedText(g, font, GameState.identity(color), ResourceManager.getFittedString(i), x, itemY, Graphics.LEFT | Graphics.TOP);
							}
						} else {
							GameState.drawTextBox(g, menuFont, color, ResourceManager.getRegisteredString(id), centerX, itemY, Graphics.HCENTER | Graphics.TOP);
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
			Board.saveClip();
			
			int muteY;
			if(startY < g.getClipY()) {
				muteY = g.getClipY();
			} else {
				muteY = startY;
			}
			
			g.setClip(0, 0, Board.width, Board.height);
			Board.drawSprite(5, Board.width - Board.getSpriteWidth(5) >> 1, muteY - lineHeight - Board.getSpriteHeight(5), frame);
			Board.restoreClip();
		}
	}
	
	private static final void clampScroll(final int rowHeight) {
		int group = currentMenu;
		
		if(menuTable[group][1] == 1) {
			scrollOffset = -visibleCursor * rowHeight;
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
		
		if(group == 34) {
			length = 5 * subItems.length;
		}
		
		int boundsY = bottomY - (getHeaderBottom() + lineHeight) - 24;
		
		// total height of the menu's content
		int totalHeight;
		byte[][] items = getItemList(group);
		
		if(items != null && items.length > 0) {
			if(menuTable[group][1] != 1) {
				if(group == 34) {
					totalHeight = getRowHeight(items[0]) * (5 + subItems.length);
				} else {
					totalHeight = getRowHeight(items[0]) * items.length;
				}
			} else {
				// only visible items count
				int count = items.length;
				int drawable = getRowHeight(items[0]);
				int h = 0;
				
				for(int i = 0; i < count; ++i) {
					if(items[i][4] != 0) {
						h += drawable;
					}
				}
				totalHeight = h;
			}
		} else {
			totalHeight = Board.lineHeight;
		}
		
		int rowHeight = getRowHeight(selected[0]);
		
		if(group == 26) {
			totalHeight = (Lanes.unlockedStart[0] + 1) * rowHeight;
		} else if(group == 27) {
			totalHeight = (Lanes.unlockedStart[1] + 1) * rowHeight;
		}
		
		itemY = getHeaderBottom() + lineHeight + 12;
		itemHeight = bottomY - 12 - itemY;
		
		if(boundsY >= totalHeight) {
			// everything fits: center it
			scrollOffset = boundsY - totalHeight >> 1;
			scrollPos = scrollOffset << 10;
			maxScroll = totalHeight - itemHeight;
		} else {
			int lineH = getRowHeight(selected[0]);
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
					selectedItem = visibleCursor;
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
		int spriteId;
		
		if(group == 26) {
			spriteId = 8;
			menuLength = Lanes.unlockedStart[0] + 1;
		} else if(group == 27) {
			spriteId = 10;
			menuLength = Lanes.unlockedStart[1] + 1;
		} else {
			spriteId = getIconSprite(menuItems[0][1]);
		}
		
		int itemY = startY;
		int rowHeight = getRowHeight(menuItems[0]);
		int radioWidth = ResourceManager.getWidth(31);
		int iconWidth = Board.getSpriteWidth(spriteId);
		int radioHeight = ResourceManager.getHeight(31);
		int iconHeight = Board.getSpriteHeight(spriteId);
		int iconAdjust = 0;
		
		if(iconHeight < rowHeight) {
			iconAdjust = rowHeight - iconHeight >> 1;
		}
		
		int itemX = Board.width - (iconWidth + 8 + radioWidth) >> 1;
		
		int minX = iconWidth + 8;
		if(itemX < minX) {
			itemX = minX;
		}
		
		for(int i = 0; i < menuLength; ++i) {
			if(itemY > 0) {
				if(group != 26 && group != 27) {
					byte iconByte = menuItems[i][1];
					if(iconByte >= 0) {
						drawIcon(iconByte, itemX + radioWidth + 8, itemY + iconAdjust);
					}
				} else {
					Board.drawSprite(spriteId, itemX + radioWidth + 8, itemY + iconAdjust, i);
				}
				
				// selection marker
				if(i == cursorIndex) {
					Board.drawImage(31, itemX, itemY + iconAdjust + (iconHeight - radioHeight >> 1), 0);
				}
			}
			
			if(itemY > g.getClipY() + g.getClipHeight()) {
				break;
			}
			
			itemY += rowHeight;
		}
	}
	
	private static final void drawHelpText(final Graphics g, byte[][] menuItems, final int length, int itemY) {
		int centerX = Board.width >> 1;
		
		int rowHeight = getRowHeight(menuItems[0]);
		
		for(int i = 0; i < length; ++i) {
			int itemTextId;
			if(itemY > 0 && (itemTextId = getItemTextId(menuItems[i])) != -1) {
				GameState.drawTextBox(g, menuFont, 0xffffffff, ResourceManager.getRegisteredString(itemTextId), centerX, itemY, Graphics.HCENTER | Graphics.TOP);
			}
			
			if(itemY > g.getClipY() + g.getClipHeight()) {
				break;
			}
			
			itemY += rowHeight;
		}
	}
	
	// m: [1] position (fixed point), [2] max, [3] min, [4] start delay, [5] direction
	private static final int advanceMarquee(int[] m) {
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
		final Font f2 = Board.defaultFont;
		final String EMPTY_NAME = ResourceManager.getText(157);
		
		for(int i = 0; i < 5; ++i) {
			String name = highscoreNames[i];
			
			if(name == EMPTY_NAME) {
				drawOutlinedText(g, f2, 0xffffffff, name, Board.width >> 1, itemY, Graphics.HCENTER | Graphics.TOP);
			} else {
				// the name
				drawOutlinedText(g, f2, 0xffffffff, name, 8, itemY, Graphics.LEFT | Graphics.TOP);
				
				// the score, right aligned
				drawOutlinedText(g, f2, 0xffffffff, highscoreScores[i], Board.width - 4, itemY, Graphics.RIGHT | Graphics.TOP);
			}
			
			itemY += Board.lineHeight;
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
	
	private static final int getItemTextId(byte[] item) {
		int textId;
		
		if(item[0] != -1) {
			textId = item[0] & 0xff;
		} else {
			textId = -1;
		}
		
		return textId;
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
	
	private static final int getIconSprite(int icon) {
		return iconSprites[iconTable[icon][0]];
	}
	
	private static final void drawIcon(int icon, int x, int y) {
		Board.drawSprite(iconSprites[iconTable[icon][0]], x, y, iconTable[icon][1]);
	}
	
	public static final int getRowHeight(byte[] item) {
		int textId = getItemTextId(item);
		int maxHeight;
		
		if(item[1] >= 0) {
			maxHeight = Board.getSpriteHeight(getIconSprite(item[1]));
			
			if(textId != -1) {
				maxHeight = Math.max(Board.lineHeight, maxHeight);
			}
		} else {
			maxHeight = Board.lineHeight;
		}
		
		// add item padding
		return maxHeight + 12;
	}
	
	private static final void layoutItemWidths(int group) {
		byte[][] source = menuItems[group];
		int num = source.length;
		
		for(int i = 0; i < num; ++i) {
			byte[] item = source[i];
			
			int textOffset = 4;
			byte iconByte = source[0][1];
			
			if(iconByte >= 0) {
				textOffset = Board.getSpriteWidth(getIconSprite(iconByte)) + 4;
			}
			
			String name = ResourceManager.getText(getItemTextId(item));
			ResourceManager.setFittedString(name, i, screenRight - textOffset, Board.defaultFont);
			itemWidths[i] = textOffset + ResourceManager.getStringWidth(name, Board.defaultFont);
		}
	}
	
	public static final boolean handleSoftKeys() {
		int activeKeys;
		
		if((activeKeys = Board.getKeyFlags()) != 0) {
			switch(menuMode) {
			case 1: {
				int action = -1;
				if(activeKeys == Board.SOFT_LEFT && okEnabled) {
					action = 3;
				}
				
				if(activeKeys == Board.SOFT_RIGHT && cancelEnabled) {
					action = 4;
				}
				
				if(activeKeys == Board.CLEAR && cancelEnabled) {
					action = 4;
					byte type = menuTable[currentMenu][1];
					if(type == 2 && menuTable[currentMenu][4] < 0) {
						action = 3;
					}
				}
				
				byte button;
				if(action >= 0 && (button = menuTable[currentMenu][action]) >= 0) {
					handleAction(Board.softkeyData[button][3], -1);
				}
				break;
			}
			case 2:
				if(activeKeys != Board.SOFT_RIGHT && activeKeys != Board.CLEAR) {
					break;
				}
				openPauseMenu(false);
				break;
			default:
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	private static final void setMode(int mode) {
		Board.refresh();
		
		if(mode == 2) {
			Splash.reset();
			
			GameState.resumeTimers(System.currentTimeMillis());
			screenDirty = false;
			stopSound();
			
			// music for the current timing mode
			if(GameState.tempo == 0) {
				updateSoundPlayer(9, false, true);
			}
			if(GameState.tempo == 1) {
				updateSoundPlayer(10, false, true);
			}
			if(GameState.tempo == 2) {
				updateSoundPlayer(11, false, true);
			}
			
			okEnabled = true;
			cancelEnabled = true;
			GameState.onFocusChanged(true);
		} else if(mode == 1) {
			if(menuMode == 2) {
				Splash.reset();
				stopSound();
				GameState.onFocusChanged(false);
			}
		} else if(mode == 0) {
			Board.setSoftKeys(-1, -1);
		}
		
		Board.menuActive = mode == 2 || mode == 0;
		menuMode = mode;
	}
	
	private static void scheduleMenu(int menu) {
		nextMenu = menu;
		transitionTimer = 7;
	}
	
	public static final void enterMenu(int group, boolean push) {
		Board.refresh();
		iconIndex = -1;
		iconFrame = 0;
		iconMirror = false;
		
		if(push) {
			// remember where we were
			if(menuTable[currentMenu][1] != 2) {
				savedCursor[currentMenu] = (byte)cursorIndex;
			}
			
			if(group != currentMenu) {
				parentMenu[group] = (byte)currentMenu;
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
		
		if(prevGroup == 31 || prevGroup == 34) {
			Board.setViewport(Board.getDisplayable().getWidth(), Board.getDisplayable().getHeight());
		}
		
		if(skinName == null && group == 28 && ResourceManager.languageIndex != 6) {
			savedCursor[28] = (byte)ResourceManager.languageIndex;
		}
		
		if(group == 0) {
			ResourceManager.setVarText(10, ResourceManager.getText(28));
			ResourceManager.setVarText(18, ResourceManager.getText(41));
		}
		
		if(group == 18) {
			savedCursor[18] = 0;
		}
		
		if(group == 9) {
			savedCursor[9] = 0;
		}
		
		if(group == 26) {
			savedCursor[26] = (byte)Lanes.startPos;
		}
		
		if(group == 27) {
			savedCursor[27] = (byte)Lanes.startPos;
		}
		
		if(group == 34) {
			savedCursor[34] = (byte)bindingIndex;
		}
		
		if(group == 11) {
			savedCursor[11] = (byte)GameState.gameMode;
		}
		
		if(group == 17) {
			savedCursor[17] = (byte)GameState.tempo;
		}
		
		if(group == 16) {
			savedCursor[16] = (byte)GameState.tempo;
		}
		
		byte type = menuTable[group][1];
		
		if(prevGroup == 15 && group == parentMenu[15]) {
			saveSettingsToStore();
		}
		
		if(group == 15) {
			String soundText;
			if(settings[0] == 0) {
				soundText = ResourceManager.getText(92);
			} else {
				soundText = ResourceManager.getText(91);
			}
			ResourceManager.setVarText(4, soundText);
			ResourceManager.setVarText(5, ResourceManager.getText(Keys.jumpMode == 0 ? 92 : 91));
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
				visible = parentMenu[15] == 0;
				break;
			case 3:
				if(target < 0 || target >= 6) {
					Board.log("WARNING: COND_HIGHSCORE_EXISTS evaluated which wrong target! Check menu.xml");
				}
				visible = highscoreTable[target][0] != 0;
				break;
			case 4:
				visible = false;
				break;
			case 9:
				visible = parentMenu[15] == 0;
				break;
			default:
				visible = GameState.isEnabled(condition);
				break;
			}
			
			item[4] = (byte)(visible ? 1 : 0);
		}
		
		GameState.identity(group);
		GameState.enterMenu(group);
		
		if(menuMode != 1) {
			setMode(1);
		}
		
		boolean isMainMenu = group == 0;
		subItems = null;
		
		ResourceManager.initTextTable(0);
		
		// wrap the help text into lines
		if(menuTable[group][1] == 2) {
			boolean withMessage = group == 1 || group == 6;
			loadTextItems(group, Board.defaultFont, screenRight, withMessage);
		}
		
		currentMenu = group;
		
		layoutScreen();
		layoutItemWidths(group);
		selectItem(group, savedCursor[group], 0, groupChanged);
		layoutMenu(group, false, false);
		
		if(group == 31) {
			byte[] info = menuTable[group];
			if(!isBlank(nameBuffer.toString())) {
				Board.setSoftKeys(info[3], info[4]);
			} else {
				Board.setSoftKeys(-1, info[4]);
			}
		}
		
		int title = getTitleTextId(group);
		if(title != -1) {
			int x = 2;
			
			byte icon = menuTable[group][2];
			if(icon >= 0) {
				x += ResourceManager.getWidth(icon) + 1;
			}
			
			startMarquee(marquees[0], ResourceManager.getTextWidth(title, Board.titleFont), x);
		} else {
			marquees[0][0] = 0;
		}

		if(isMainMenu && !menuMusicPlaying) {
			playMenuMusic(true);
		}
	}
	
	public static final void clearIcon(int menu) {
		setIcon(-1, false);
	}
	
	public static final void setIcon(int id, boolean d) {
		iconIndex = id;
		iconMirror = d;
	}
	
	private static void saveSettingsToStore() {
		ResourceManager.setIntRecord(0, settings);
		ResourceManager.saveRecord(0);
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
			ResourceManager.setRecord(1, baos.toByteArray());
			ResourceManager.saveRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			ResourceManager.closeQuietly(dos);
		}
	}
	
	public static final void setMenuSoftKeys(int menu, int leftKey, int rightKey) {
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
			visibleCursor = 0;
			
			for(int i = 0; i < index; ++i) {
				if(isItemVisible(group, items, i)) {
					++visibleCursor;
				}
			}
		}
		
		if(type == 2) {
			items = subItems;
		}
		
		int count = items.length;
		
		if(group == 26) {
			count = Lanes.unlockedStart[0] + 1;
		} else if(group == 27) {
			count = Lanes.unlockedStart[1] + 1;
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
			
			int m = visibleCursor + step;
			
			if(m < 0) {
				m = visibleCount - 1;
			}
			
			if(m >= visibleCount) {
				m = 0;
			}
			
			visibleCursor = m;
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
		
		if(group == 28 && parentMenu[group] != 15) {
			cancelEnabled = false;
		}
		
		byte[] mi = menuTable[group];
		byte softLeft = okEnabled ? mi[3] : (byte)-1;
		byte softRight = cancelEnabled ? mi[4] : (byte)-1;
		
		if(group == 28 && menuItems[group][cursorIndex][2] == 45) {
			switch(menuItems[group][cursorIndex][3]) {
			case 0:
				ResourceManager.setText(23, ResourceManager.getText(149));
				ResourceManager.setText(32, ResourceManager.getText(33));
				break;
			case 1:
				ResourceManager.setText(23, ResourceManager.getText(150));
				ResourceManager.setText(32, ResourceManager.getText(34));
				break;
			case 2:
				ResourceManager.setText(23, ResourceManager.getText(152));
				ResourceManager.setText(32, ResourceManager.getText(36));
				break;
			case 3:
				ResourceManager.setText(23, ResourceManager.getText(151));
				ResourceManager.setText(32, ResourceManager.getText(35));
				break;
			case 4:
				ResourceManager.setText(23, ResourceManager.getText(153));
				ResourceManager.setText(32, ResourceManager.getText(37));
				break;
			default:
				break;
			}
		}
		
		Board.setSoftKeys(softLeft, softRight);
		
		if(menuTable[group][1] != 2) {
			int iconWidth = 4;
			// icon of the first item
			byte iconByte = menuItems[group][0][1];
			if(iconByte >= 0) {
				iconWidth = 4 + Board.getSpriteWidth(getIconSprite(iconByte));
			}

			startMarquee(marquees[1], itemWidths[cursorIndex], iconWidth);
		} else {
			marquees[1][0] = 0;
		}
		
		if(type == 3) {
			if(cursorIndex == 0) {
				caseMode = caseModeIndex;
			} else {
				caseMode = 2;
			}
			
			ResourceManager.setText(158, ResourceManager.getText(159 + caseMode));
			resetCaret();
			
			cursorPos = 0;
			lastCharPos = wordLength(nameBuffer);
		}
	}
	
	public static final int getItemWidth(int index) {
		return itemWidths[index];
	}
	
	private static final void startMarquee(int[] marquee, int w, int offset) {
		marquee[0] = 0;
		
		// too wide: scroll back and forth
		if(w > screenRight) {
			marquee[0] = 1;
			marquee[2] = w + 2 + 8 - offset << 10;
			marquee[3] = Board.width - 4 - offset << 10;
			marquee[4] = 20;
			marquee[1] = marquee[3];
			marquee[5] = 1;
		}
	}
	
	public static final void showMessage(int nvText) {
		overlayShown = true;
		overlayMessage = ResourceManager.getText(nvText);
		
		Board.setSoftKeys(-1, -1);
		Board.menuActive = true;
		overlayFrames = 0;
		
		if(menuMode == 2) {
			GameState.onFocusChanged(false);
		}
		
		Board.repaint();
		
		try {
			Thread.sleep(50L);
		} catch(Exception e) {
			// ignore
		}
	}
	
	private static final void hideMessage() {
		overlayShown = false;
		Board.refresh();
		Board.menuActive = menuMode == 2;
		
		if(menuMode == 2) {
			GameState.onFocusChanged(true);
			return;
		}
		refreshMenu();
	}
	
	public static final void refreshView() {
		overlayShown = false;
		Board.menuActive = menuMode == 2;
		
		Board.refresh();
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
			
			int textWidth = ResourceManager.getSubstringWidth(text, start, pos - start, f);
			if(lastFit == start && textWidth > w) {
				// a single word too long for the line: break it
				do {
					--pos;
				} while(ResourceManager.getSubstringWidth(text, start, pos - start, f) > w);
				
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
	
	private static final void loadTextItems(int group, Font f, int w, boolean withMessage) {
		if(withMessage) {
			showMessage(131);
		}
		
		menuFont = f;
		
		Vector<String> tmpStrings = new Vector<String>();
		
		byte[][] mi = menuItems[group];
		int itemCount = mi.length;
		
		int lastStringLength = 0;
		
		for(int i = 0; i < itemCount; ++i) {
			String text = ResourceManager.getText(getItemTextId(mi[i]));
			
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
			String string = tmpStrings.elementAt(i);
			
			if(string.length() > 0) {
				lastSigIndex = i + 1;
				break;
			}
		}
		
		byte[][] subItems = new byte[lastSigIndex][mi0Length];
		ResourceManager.initTextTable(lastSigIndex);
		
		for(int i = 0; i < lastSigIndex; ++i) {
			byte[] line = subItems[i];
			
			System.arraycopy(mi0, 0, line, 0, mi0Length);
			int textId = ResourceManager.registerString(tmpStrings.elementAt(i));
			line[0] = (byte)textId;
		}
		
		Navigator.subItems = subItems;
		
		if(withMessage) {
			refreshView();
		}
	}
	
	protected static final void setLoadTotal(int total) {
		loadTotal = total;
		Board.repaint();
	}
	
	protected static final void onResourceLoaded(int count) {
		loadProgress = count;
		if(ResourceManager.getLoadedCount() > getLoadingImage(0) && loadingScreen < 0) {
			showLoadingScreen(0, 2000);
		}
		
		if((count & 0x1f) == 0) {
			Board.repaint();
		}
		
		Board.update();
	}
	
	protected static final void onLoadingDone() {
		advanceStep();
	}
	
	public static final void loadAppInfo() {
		appInfo[0] = new StringBuffer().append(getAppProperty("MIDlet-Name")).append("").toString();
		appInfo[1] = new StringBuffer().append(getAppProperty("MIDlet-Vendor")).append("").toString();
		appInfo[2] = new StringBuffer().append(getAppProperty("MIDlet-Version")).append("").toString();
		
		int skinIndex = Licensing.findSkin();
		
		if(skinIndex != -1) {
			skinName = Licensing.skinNames[skinIndex];
		} else {
			skinName = null;
		}
		
		int forcedW = Board.width;
		int forcedH = Board.height;
		
		playerName = GameState.getStoreName();
		soundDefaultOff = getIntProperty("SOUNDDEFAULTOFF", 1) == 0;
		soundNotPresent = getIntProperty("SOUNDNOTPRESENT", 0) == 0;
		
		Board.setForcedSize(getIntProperty("FORCEDSCREENWIDTH", forcedW), getIntProperty("FORCEDSCREENHEIGHT", forcedH));
		Board.softKeysSwapped = (getIntProperty("SOFTKEYSWAP", 0) != 0);
	}
	
	public static final String getAppProperty(String key) {
		String result;
		
		result = Midlet.instance.getAppProperty(key);
		
		if(result != null) {
			result = result.trim();
		}
		
		return result;
	}
	
	private static int getIntProperty(String name, int defaultValue) {
		String value = getAppProperty(name);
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
	
	public static void setMenuByte(int menu, int column, byte value) {
		menuTable[7][column] = value;
	}
	
	public static void setDrawHud(boolean drawHud) {
		Navigator.drawHud = drawHud;
	}
}
