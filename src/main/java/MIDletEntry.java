import app.feed.DataHandler;
import app.common.PharoApp;
import app.common.Renderable;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
  * Main application class, based on the PharoApp class, which is responsible
  * for loading resources and general UI handling.
  */
   
   public class MIDletEntry extends PharoApp {

    /**
	 * Text displayed on the loading screen.
	 */
	private String[] loadingText = {""};

	/**
	 * Background image drawn during view transitions.
	 */
	private Image darkBackground = null;

	public static int menuItemCount;
	protected final DataHandler createDataSource(String source) {
		DataHandler res = null;

		// Only "pld-hs" gets a CareerMenu; other sources go to the superclass.
		if (source.compareTo("pld-hs") == 0) {
			res = new CareerMenu();
		}
		else {
		res = super.createDataSource(source);
		}
		return res;
		}


	/**
	 * Returns the font used for the given text id.
	 * @param id - id of the text
	 */
	protected final Font createFont(String id) {
		// "help" is plain, "tount" is italic, and any other id is bold.
		if (id.compareTo("help") == 0) {
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		else
			if (id.compareTo("tount") == 0)
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
			else
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}




	public final Renderable createView(String type) {
		Renderable res = null;

		if (type.compareTo("PLD2008.board") == 0) {
			res = new DartsGame();
		}
		else 
			if (type.compareTo("pld.menu") == 0) {
			res = new CareerMenu();
			// menuItemCount counts the menu items created since the last "pld.menu" view.
			// "pharo.design" also builds a CareerMenu but leaves the count alone.
			menuItemCount = 0;
		}
		else 
			if (type.compareTo("pld.menu-item") == 0) {
			res = new ScrollingMenuItem();
			menuItemCount++;
		}
		else 
			if (type.compareTo("pld.text-entry") == 0) {
			res = new NicknameKeypad();
		}
		else 
			if (type.compareTo("pharo.design") == 0) {
			res = new CareerMenu();
		}
		else {
			res = super.createView(type);
		}

		return res;
	}


	/**
	 * This method initializes the whole application.
	 * After super.initialize() it loads the build and language properties,
	 * calls applyLayoutSettings() to compute the layout settings and loads the
	 * background image.
	 */

	public final void initialize() {
		super.initialize();
		loadProperties("/build.prop");
		// The controls file is chosen by sys.lang. onSettingChanged reloads it when the language
		// changes.
		loadProperties("/controls_" + getSetting("sys.lang") + ".prop");
		CareerMenu.loadCareer();
		// applyLayoutSettings reads career.active, bluetooth and online, so it runs after the
		// property files and the career have been loaded.
		applyLayoutSettings();
		darkBackground = getImage("/dark.png", true);
	}


	/**
	 * This method is called once a setting changed
	 * @param key name of the setting
	 * @param value new value of the setting
	 */
	protected final void onSettingChanged(String key, String value) {

		if (key.compareTo("sys.sound") == 0) {
			if (value.compareTo("on") == 0) {
				putSetting("sound.item-select", "1", false);
			}
			else {
				// Any value other than "on" counts as sound off.
				putSetting("sound.item-select", "2", false);
			}

		}
		else 
			if (key.compareTo("cmd.game.save") == 0) {

			// The career play entry is turned into "resume match" pointing at view 25 before the
			// career is saved.
			CareerMenu.matchPending = true;
			putSetting("text.careerplay", getSetting("str.menu.resumematch"), true);
			putSetting("view.careerplay", "25", true);
			CareerMenu.saveCareer();
			System.out.println("===> SAVE MATCH");


		}
		else 
			if (key.compareTo("sys.lang") == 0) {
			loadProperties("/controls_" + value + ".prop");
		}


		// The superclass always receives the change, after the handling above.
		super.onSettingChanged(key, value);
	}


	/**
	 * This method sets settings for the game depending on a screen's height
	 * and width. 
	 * This includes positions and sizes of the objects used and the
	 * view numbers of some menus.
	 */
	private static void applyLayoutSettings() {
		int szw = screenWidth;
		int szh = viewHeight;

		// widths in 10% steps of the screen width
		for (int wi = 10; wi <= 100; wi += 10) {
			// Percentages are truncated integers: a 176 px width gives szw-30 = 52.
			putSetting("szw-" + wi, "" + ((szw * wi) / 100), false);
		}

		// heights in 10% steps of the view height
		for (int wi = 10; wi <= 100; wi += 10) {
			putSetting("szh-" + wi, "" + ((szh * wi) / 100), false);
		}

		Image menuItemTile = getImage("/menu_item.png", false);
		Image header = getImage("/header.png", false);

		// Screens under 128 px high pack items without a gap.
		int marg = (screenHeight < 128) ? 0 : 1; // space between items

		int menuHeightNoHeader = viewHeight - (header.getHeight() + 2);
		int itemHeight = menuItemTile.getHeight() + marg;
		int menuHeight = itemHeight * 6;

		int lstHeight = menuHeight;
		// Six items are centred in the space below the header and its 2 px gap. With viewHeight
		// 160, a 20 px header and 19 px items, (138 - 114) / 2 = 12, and adding 22 gives 34.
		int menuStart = (menuHeightNoHeader - menuHeight) / 2;
		if (menuStart < 0) {
			// six items don't fit: start below the header and show only the items that fit
			menuStart = header.getHeight() + getArrowHeight();
			menuHeightNoHeader = viewHeight - (header.getHeight() + (getArrowHeight() << 1));
			// Only whole items are counted, so the list height is a multiple of itemHeight.
			int menuCount = menuHeightNoHeader / (menuItemTile.getHeight() + marg);
			lstHeight = itemHeight * menuCount;
		}
		else menuStart += header.getHeight() + 2;

		// get y position of header's text and its height
		putSetting("sz-text-y", "" + (header.getHeight() + 1), false);
		putSetting("sz-text-h", "" + (viewHeight - header.getHeight() - 2), false);
		putSetting("sz-header-h", "" + header.getHeight(), false);

		// get x and y position of items
		putSetting("sz-menu-x", "" + (screenWidth / 2 - menuItemTile.getWidth() / 2), false);
		putSetting("sz-menu-w", "" + (menuItemTile.getWidth()), false);
		putSetting("sz-menu-y", "" + menuStart, false);
		putSetting("sz-menu-y2", "" + (viewHeight / 2 - itemHeight), false);

		putSetting("sz-menu-h", "" + (menuItemTile.getHeight() + marg), false);
		putSetting("sz-list-h", "" + lstHeight, false);

		// item height plus one line of text
		putSetting("qg-menu-h", "" + ((menuItemTile.getHeight() + marg) + fontLoader.cellHeight), false);

		// -------- MAIN MENU --------

		Image headerMain;
		// hh stays 0 when header_main.png is missing, which selects the fixed-size header branch
		// below.
		int hh = 0;

		if ((headerMain = getImage("/header_main.png", false)) !=
			null) {
			hh = headerMain.getHeight();
		}

		int menuHeightNoHeader_main = viewHeight - (hh + 2);
		int menuHeight_main = itemHeight * 6;

		int lstHeight_main = menuHeight_main;
		int menuStart_main = (menuHeightNoHeader_main - menuHeight_main) / 2;
		if (menuStart_main < 0) {
			menuStart_main = hh + getArrowHeight();
			menuHeightNoHeader_main = viewHeight - (hh + (getArrowHeight() << 1));
			int menuCount = menuHeightNoHeader_main / (menuItemTile.getHeight() + marg);
			lstHeight_main = itemHeight * menuCount;
		}
		else menuStart_main += hh + 2;

		// main menu position and list height
		putSetting("sz-menumain-y", "" + menuStart_main, false);
		putSetting("sz-listmain-h", "" + lstHeight_main, false);

		int desiredImageSize = 30;

		// use a fixed header size if there is no main header image
		if (hh == 0) {
			putSetting("sz-headerbig-h", "" + desiredImageSize, false);
			putSetting("sz-textwithimage-x", "" + (desiredImageSize + 1), false);
			putSetting("sz-textwithimage-w", "" + (screenWidth - desiredImageSize - 2), false);

			// With no main header image, the profile area is pushed down by the fixed 30 px header
			// and shortened by the same amount.
			putSetting("sz-profile-y", "" + (menuStart_main + desiredImageSize), false);
			putSetting("sz-profile-h", "" + (lstHeight_main - desiredImageSize), false);
		}
		else {
			putSetting("sz-headerbig-h", "" + hh, false);
			putSetting("sz-textwithimage-x", "" + (hh + 1), false);
			putSetting("sz-textwithimage-w", "" + (screenWidth - hh - 2), false);

			putSetting("sz-profile-y", "" + menuStart_main, false);
			putSetting("sz-profile-h", "" + lstHeight_main, false);
		}

		putSetting("view.after-sound", "2", true);
		// Only a present value other than "true" takes the manager intro path. A missing setting
		// or "true" goes straight to view 10.
		if (getSetting("career.active") != null &&
			getSetting("career.active").compareTo("true") != 0) {
			putSetting("view.career", "11", true);
			putSetting("view.manager.next", "10", true);
			putSetting("view.manager.back", "2", true);
			putSetting("text.manager", "@@str.manager.intro@@", true);
		}
		else {
			putSetting("view.career", "10", true);
		}

		if (getSetting("bluetooth") != null &&
			getSetting("bluetooth").compareTo("true") == 0) {
			putSetting("view.mp", "28", true);
			putSetting("view.mp.back", "29", true);

		}
		else {
			putSetting("view.mp", "37", true);
			putSetting("view.mp.back", "2", true);
			putSetting("mp.mode", "1", true);

		}

		if (getSetting("online") != null &&
			getSetting("online").compareTo("true") == 0) {
			putSetting("view.highscore", "34", true);
		}
		else {
			putSetting("view.highscore", "17", true);
		}

		// manager screen positions
		putSetting("mgr.hd.x", "" + 71, true);
		putSetting("mgr.hd.y", "" + 29, true);
		putSetting("mgr.bdy.x", "" + 43, true);
		putSetting("mgr.bdy.y", "" + 60, true);
		putSetting("mgr.txt.x", "" + 0, true);
		putSetting("mgr.txt.y", "" + 130, true);
		putSetting("mgr.txt.width", "" + 176, true);
		putSetting("mgr.txt.height", "" + 59, true);
	}


//	----------------------------------------------------------------------------

	/**
	 * Updates the state of the pharo view, in this case it just draws the pharo view background
	 * and switches to the given view on the first update.
	 * <br>
	 */
	protected final boolean updateTransition(Graphics g, boolean firstFrame, int target) {

		CareerMenu.drawTiled(g, darkBackground, 0);

		if (firstFrame) {
			// The view switches on the first frame only. The method returns false on that frame
			// and true on every later one, and the background is tiled on every frame.
			switchView(target);
			return false;
		}
		else {
			return true;
		}
	}


//	----------------------------------------------------------------------------

	/**
	 * Draws the soft keys' labels.
	 *
	 * @param g The {@link javax.microedition.lcdui.Graphics} of the main game screen.
	 */
	protected final void drawSoftKeys(Graphics g) {

		// Labels are not drawn during a transition or while a redraw is pending.
		if (!isTransitioning() && !needsRedrawFlag()) {
			if (!fullscreen || paused) {
				if (background != null) {
					g.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
				else {
					g.setColor(backgroundColor);
					g.fillRect(0, viewHeight, screenWidth, barHeight);
				}
			}

			CareerMenu.drawText(g, leftLabel, leftMargin, screenHeight - CareerMenu.getFontHeight(), false);

			// The right label is right-aligned with one extra pixel of margin.
			CareerMenu.drawText(g, rightLabel, screenWidth - rightMargin - CareerMenu.getTextWidth(rightLabel) - 1, screenHeight - CareerMenu.getFontHeight(), false);
		}
	}





	// ---------------------------------------------------------------------------------------------

	/**
	 * The function will be called when an image is loaded.
	 * If an image needs to be processed, the processed image is returned,
	 * returning null will use the image without any changes in it.
	 *
	 * @param name of the image
	 *
	 * @return The image.
	 */
	protected final Image loadImage(String name) {

		System.out.println("onLoadImage | name: " + name);

		Image res = null;

		// Only names containing "pi_" are processed. Others return null and load unchanged.
		if (name.indexOf("pi_") > -1) {
			res = cutHeadImage(name);
		}

		return res;
	}


	private static Image cutHeadImage(String name) {
		Image res = null;

		int skill = 0, id = 1;
		// Each pi_ name picks a strip (id 1 or 2) and a frame within it (skill). "pi_1.png" cannot
		// match "pi_10.png" or "pi_11.png" because the dot must follow the digit.
		if (name.indexOf("pi_1.png") != -1) {
			skill = 2;
			id = 2;
		}
		else if (name.indexOf("pi_2.png") != -1) {
			skill = 1;
			id = 2;
		}
		else if (name.indexOf("pi_3.png") != -1) {
			skill = 3;
		}
		else if (name.indexOf("pi_4.png") != -1) {
			skill = 5;
		}
		else if (name.indexOf("pi_5.png") != -1) {
			skill = 1;
		}
		else if (name.indexOf("pi_6.png") != -1) {
			skill = 2;
		}
		else if (name.indexOf("pi_7.png") != -1) {
			skill = 4;
		}
		else if (name.indexOf("pi_8.png") != -1) {
			skill = 8;
		}
		else if (name.indexOf("pi_9.png") != -1) {
			skill = 6;
		}
		else if (name.indexOf("pi_10.png") != -1) {
			skill = 7;
		}
		else if (name.indexOf("pi_11.png") != -1) {
			skill = 3;
			id = 2;
		}
		else if (name.indexOf("pi_12.png") != -1) {
			skill = 4;
			id = 2;
		}
		else if (name.indexOf("pi_13.png") != -1) {
			skill = 5;
			id = 2;
		}
		else if (name.indexOf("pi_14.png") != -1) {
			skill = 6;
			id = 2;
		}
		else if (name.indexOf("pi_15.png") != -1) {
			skill = 7;
			id = 2;
		}
		else if (name.indexOf("pi_16.png") != -1) {
			skill = 8;
			id = 2;
		}
		else if (name.indexOf("pi_17.png") != -1) {
			skill = 9;
			id = 2;
		}


		try {

			// cut the square frame out of the strip image
			Image pic = Image.createImage("/Strip" + id + ".png");
			int st = pic.getHeight();


			// If the strip fails to load, res stays null and loadImage returns null, which keeps
			// the image as it was loaded.
			res = Image.createImage(st, st);

			Graphics g = res.getGraphics();
			int imgSkill = skill - 1;

			// Frames are squares as wide as the strip is high, and frame skill - 1 is shifted to x
			// = 0. With st = 30 and skill 3, the strip is drawn at x = -60. When no name matches,
			// skill stays 0 and the strip lands at x = st, outside the square.
			g.drawImage(pic, -(imgSkill * st), 0, Graphics.LEFT | Graphics.TOP);

		}
		catch (IOException e) {
		}

		return res;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * The function will be called when a resource is loaded.
	 *
	 * @param name the resource name to load.
	 *
	 * @return requested resource bytes
	 */
	protected final byte[] readResource(String name) {
		byte[] res = null;

		if (name.compareTo("dynamic_opponents") == 0) {

			Image header = getImage("/header.png", false);
			Image imgStar = getImage("/star.png", false);
			// Star and picture sizes are taken from these images, so every opponent picture is
			// laid out as if it had the size of pi_1.
			Image imgPicture = getImage("/pi_1.png", false);

			boolean textOverImage = getIntSetting("show.player.text", 1) == 1;

			// vertical gaps between the name, the stars, the picture and the text
			int spaceAfterStar = 4;
			int spaceAfterPicture = 4;

			int offsetLeft = getArrowHeight();
			int offsetRight = getArrowHeight();
			int listItemWidth = screenWidth - (offsetLeft + offsetRight);
			int offsetTop = 0;

			// height of a list item
			int listItemHeight = viewHeight - header.getHeight() - 5;
			// Without text over the image, the item is exactly tall enough for name, stars and
			// picture, so textHeight below comes out as zero. The item is then centred in the view
			// and shifted down by half the header.
			if (!textOverImage) {
				listItemHeight = fontLoader.cellHeight + spaceAfterStar +
					imgStar.getHeight() + spaceAfterPicture + imgPicture.getHeight();
				offsetTop = (viewHeight - listItemHeight) / 2 + header.getHeight() / 2;
			}
			else offsetTop += header.getHeight() + 5;


			// The row is centred for five stars, so shorter rows start at the same x and sit left
			// of centre. With a 160 px item and 10 px stars, the row starts at 55.
			int starStartX = (listItemWidth / 2) - ((imgStar.getWidth() * 5) / 2);
			int starStartY = fontLoader.cellHeight + spaceAfterStar;

			int imgPictureStartX = (listItemWidth / 2) - (imgPicture.getWidth() / 2);
			int imgPictureStartY = starStartY + imgStar.getHeight() + spaceAfterPicture;

			int textFromImage = starStartY + imgStar.getHeight() + spaceAfterStar + imgPicture.getHeight() + spaceAfterPicture;
			int textHeight = listItemHeight - textFromImage;


			String template = "<design>";

			template += "<item class=\"pld.menu-item\" x=\"0\" y=\"0\" width=\"@@szw-100@@\" height=\"@@sz-header-h@@\" style=\"shadow\" color=\"@@font-color@@\" " + "halign=\"center\" valign=\"center\" scroll-direction=\"horizontal\" scroll-mode=\"auto\" >@@str.menu.opponent@@</item>";
			template += "<item class=\"list\" item-select=\"@@qg.menu.opp@@\" select-mode=\"manuel\" orientation=\"horizontal\" " +
				"scroll-speed=\"240\" x=\"" + offsetLeft + "\" y=\"" + offsetTop + "\" width=\"" + listItemWidth + "\" " +
				"height=\"" + listItemHeight + "\" item-width=\"" + listItemWidth + "\" item-height=\"" + listItemHeight + "\">";

			int curSkill;
			int curnumStars;
			int curStarStartX = 0;
			int maxSkill = 7; // index of the last opponent
			// Opponents are listed from id 10 down to id 3, and every setting and string key uses
			// iSkill + 3.
			for (int iSkill = maxSkill; iSkill >= 0; iSkill--) {
				template += "<list-item select-view=\"5\">" +
					"<design>";
				template += "<item class=\"text\" font=\"engine\" valign=\"top\" halign=\"center\" " +
					"scroll-mode=\"auto\" scroll-direction=\"horizontal\">@@str.opponent." + (iSkill + 3) + "@@</item>";

				curStarStartX = starStartX;
				curSkill = getIntSetting("opp.skill." + (iSkill + 3), 1);

				// Skill 1 or 2 gives two stars, 3 or 4 gives three, and 5 gives four. Any other
				// value, such as 0 or anything above 5, gives five.
				curnumStars = 5;
				if (curSkill == 1 || curSkill == 2) curnumStars = 2;
				if (curSkill == 3 || curSkill == 4) curnumStars = 3;
				if (curSkill == 5) curnumStars = 4;

				for (int i = 0; i < curnumStars; i++) {
					template += "<item class=\"img\"" + " src=\"/star.png\" x=\"" + curStarStartX + "\" y=\"" + starStartY + "\" />";
					curStarStartX += imgStar.getWidth();
				}

				template += "<item class=\"img\" src=\"/" + getSetting("opp.pic." + (iSkill + 3)) + "\"" + " x=\"" + imgPictureStartX + "\" y=\"" + imgPictureStartY + "\" />";

				String lastTextFont = "font=\"engine\"";
				template += "<item class=\"text\" y=\"" + (textFromImage) + "\" " + lastTextFont + " height=\"" + textHeight + "\" " + "valign=\"top\" halign=\"center\" scroll-mode=\"auto\" scroll-direction=\"vertical\">@@str.opptext." + (iSkill + 3) + "@@</item>";

				template += "</design>";
				// qg.menu.opp is the 1-based list position. The loop runs backwards, so opponent
				// 10 gets 1 and opponent 3 gets 8.
				template += "<select>" + "<global name=\"qg.menu.opp\" value = \"" + (maxSkill - iSkill + 1) + "\"/>" + "<global name=\"qg.opponent\" value=\"" + (iSkill + 3) + "\"/>" + "<global name=\"qg.opponent.dsp\" value=\"@@str.opponent." + (iSkill + 3) + "@@\"/>" + "</select>";
				template += "</list-item>";
			}
			template += "</item>";

			template += "</design>";

			// getBytes uses the platform default encoding.
			res = template.getBytes();
		}
		else {
			res = super.readResource(name);
		}


		return res;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * The function will be called if there is a need to manually
	 * draw the loading screen.
	 *
	 * @param gc Graphics context.
	 */
	protected final void render(Graphics gc) {


		// without a font loader fall back to the default loading screen
		if (fontLoader == null) {
			super.render(gc);
			return;
		}

		// Get the loading string.
		loadingText[0] = getSetting("sys.str.loading");

int width = screenWidth;
		int height = (fontLoader.cellHeight + 6);
		gc.setColor(0x000000);
		// The black band starts 3 px above the centre and is cellHeight + 6 high. The text at
		// centre + 1 leaves 4 px above it.
		gc.fillRect(0, (screenHeight >> 1) - 3, width, height);

		fontLoader.drawText(loadingText[0], gc, screenWidth >> 1, (screenHeight >> 1) + 1, false, true);

	}

	/**
	 * Draws text lines centered around y = 104, each over the message background if there is one.
	 */
	public static void drawCenteredLines(Graphics g, String[] lines, int x, int y) {

		if (lines == null) return;

		Image back = CareerMenu.messageBackground;

		int linesCount = lines.length;
		int lineHeight = ((back != null) ? back.getHeight() : fontLoader.cellHeight);

		// Half the lines, rounded down, go above y = 104, so three lines start one line height up.
		int ypos = 104 - (lineHeight * (linesCount / 2));

		// Background tiles are also drawn one row above and one row below the text, so n lines
		// cover n + 2 rows. Tiles are always drawn at x = 0, while the text uses x.
		if (back != null) g.drawImage(back, 0, ypos - lineHeight, 0);

		for (int iLine = 0; iLine < linesCount; iLine++) {
			// draw background image
			if (back != null) g.drawImage(back, 0, ypos, 0);

			fontLoader.drawText(lines[iLine], g, x, ypos, false, true);
			ypos += lineHeight;
		}

		if (back != null) g.drawImage(back, 0, ypos, 0);
	}
}
