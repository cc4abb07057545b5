/*
 * Builds a scrollable menu of ViewNode rows from an XML node, either one row per list-item child
 * or, when a data-binding attribute is present, one row per record of a data set opened through
 * ViewNode, cycling the non-hover list-items as templates. setViewport must run before show,
 * because show copies the box into every child it creates. Key presses move a selection index and
 * a scroll index; depending on the select mode, the selection is published through PharoApp
 * settings, a bookmark value and global parameters, and may start a view transition. render,
 * update and the key methods use the items array for static menus and the boundItems vector for
 * data-bound ones, chosen by dataBound.
 */
package app.feed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;

final class MenuList implements Renderable
{
	/**
	 * Box set by setViewport; currentView and previousView are passed unchanged to every child
	 * view's show.
	 */
	private int posX,posY,boxWidth,boxHeight,currentView,previousView;
	private XmlNode config;
	/**
	 * items holds one view per list-item, hover ones included; itemModes marks each one as 1 for a
	 * normal row, 2 for a hover layer and 3 for an under layer.
	 */
	private Renderable items[];
	private int itemModes[];
	/**
	 * Rows created per data-set record; used instead of items when dataBound is true.
	 */
	private Vector boundItems;
	/**
	 * Target view per normal row, indexed by position among mode-1 items rather than by list-item
	 * position; -1 means use defaultView.
	 */
	private int itemViews[];
	private boolean vertical;
	private int defaultView;
	/**
	 * 0 scrolls without moving the selection, 1 selects on every move, 2 selects only on fire or
	 * the left soft key.
	 */
	private int selectMode;
	private String bookmark;
	// data-binding: item hover mode
	private XmlNode underLayer,hoverLayer;
	/**
	 * Views drawn under and over the selected bound row; refreshLayers builds them once and
	 * afterwards re-shows and unpauses them.
	 */
	private Renderable underLayerItem,hoverItem;
	private boolean dataBound;
	private String iterateName;
	
	/**
	 * scrollIndex is the last row of the visible window; scrollOffset is a pixel shift that render
	 * moves toward zero by scrollSpeed each frame to animate a one-row scroll.
	 */
	private int arrowMargin,selectedIndex,scrollOffset,scrollSpeed,scrollIndex,itemCount;
	private int itemWidth,itemHeight;
	
	/**
	 * Re-shows the layer views against the selected record by exposing its 1-based number under
	 * iterateName while they load; static menus are left untouched.
	 */
	private void refreshLayers() {
	
		if (!dataBound) return;
		
		final int index = selectedIndex + 1;

		// The layer XML reads this value to bind to the selected record, so it has to be set
		// before either show call below.
		ViewNode.setValue(iterateName,index);
		
		// load under-layer
		if (underLayer != null) {
			// create under-layer
			if (underLayerItem == null) {
				// Created on first use; later calls reuse the same view and only unpause it before
				// reloading.
				underLayerItem = new ViewNode();
			}
			else
				underLayerItem.setPaused(false);
			
			// reload under-layer
			underLayerItem.setViewport(posX,posY,itemWidth,itemHeight);
			underLayerItem.show(currentView,previousView,underLayer,false);
		}
		
		// load hover-layer
		if (hoverLayer != null) {
			// create hover-layer
			if (hoverItem == null) {
				hoverItem = new ViewNode();
			}
			else
				hoverItem.setPaused(false);
			
			// reload hover-layer
			hoverItem.setViewport(posX,posY,itemWidth,itemHeight);
			hoverItem.show(currentView,previousView,hoverLayer,false);
		}

		// Removed again so the value is visible only while the layers are loading.
		ViewNode.removeValue(iterateName);
	}
	
	/**
	 * Resets all menu state, reads the layout and selection attributes, then builds either bound
	 * or static rows; a number attribute that fails to parse keeps its default.
	 */
	public final void show(int currentView,int previousView, final XmlNode xn,boolean clearScreen) {
		this.currentView = currentView;
		this.previousView = previousView;
		config = xn;
		
		dataBound = false;
		vertical = true; // default
		// boundItems is created in the constructor, so it is never null here.
		boundItems.removeAllElements();
		defaultView = -1;
		bookmark = "";
		selectMode = 0;
		scrollIndex = 0;
		selectedIndex = 0;
		underLayer = null; // reset hover item
		hoverLayer = null;
		underLayerItem = null;
		hoverItem = null;
		
		// init
		arrowMargin = 1;
		itemWidth = boxWidth;
		// Default row size is the full box width by 30 pixels.
		itemHeight = 30;
		scrollSpeed = 6;
		itemCount = 0;
		
		String attrValue = null;
		
		// extract menu-XML settings
		if ((attrValue = PharoApp.getAttr(xn,"item-width")) != null) {
			try { itemWidth = Integer.parseInt(attrValue); } catch (Exception err) {}
		}

		if ((attrValue = PharoApp.getAttr(xn,"item-height")) != null) {
			try { itemHeight = Integer.parseInt(attrValue); } catch (Exception err) {}
		}
		
		if ((attrValue = PharoApp.getAttr(xn,"scroll-speed")) != null) {
			try { scrollSpeed = Integer.parseInt(attrValue); } catch (Exception err) {}
		}
		
		if ((attrValue = PharoApp.getAttr(xn,"arrow-margin")) != null) {
			try {	arrowMargin = Integer.parseInt(attrValue); } catch (Exception err) {}
		}
		
		if ((attrValue = PharoApp.getAttr(xn,"item-select")) != null) {
			// item-select is 1-based; "3" gives selectedIndex 2, clamped further below.
			try {	selectedIndex = Integer.parseInt(attrValue) - 1; } catch (Exception err) {}
		}
		
		if ((attrValue = PharoApp.getAttr(xn,"orientation")) != null) {
			attrValue = attrValue.toLowerCase();
			if (attrValue.compareTo("horizontal") == 0) vertical = false;
		}
		
		if ((attrValue = PharoApp.getAttr(xn,"select-mode")) != null) {
			attrValue = attrValue.toLowerCase();
			// Any other select-mode value keeps mode 0.
			if (attrValue.compareTo("manuel") == 0) selectMode = 2;
			else if (attrValue.compareTo("auto") == 0) selectMode = 1;
		}

		if ((attrValue = PharoApp.getAttr(xn,"select-bookmark")) != null) {
			bookmark = attrValue.toLowerCase();
		}

		if ((attrValue = PharoApp.getAttr(xn,"select-view")) != null) {
			try {	defaultView = Integer.parseInt(attrValue); } catch (Exception err) {}
		}
		
		// data-binding: menu
		String dataMarker = PharoApp.getAttr(config,"data-binding");
		iterateName = PharoApp.getAttr(config,"data-iterate");
		
		// data-bound menu is found
		if (dataMarker != null) {
			// From here the rows come from records, and items, itemModes and itemViews are not
			// built.
			dataBound = true; // menu items come from a dataset
			
			// we must prescan menu items to determine a total number of fixed menu-items
			int walker = 0,fixedCount;
			XmlNode listItem;
			
			// detect all layers and transparant layers
			fixedCount = 0;
			
			// detect fixed menu-items
			
			while ( (listItem = xn.findChild("list-item",new int[]{walker + 1})) != null ) {
				// An item counts as fixed unless its display is "hover"; for list-items with
				// display absent, "hover" and "allways", fixedCount ends at 2 and walker at 3.
				String layerState = PharoApp.getAttr(listItem,"display");
				
				if (layerState != null) {
					layerState = layerState.toLowerCase();
					if (layerState.compareTo("hover") != 0) fixedCount++;
				}
				else
					fixedCount++;
				
				walker++;
			}

			final int fixedItems = fixedCount;	
			
			// correct menu-scroll position
			if (selectedIndex >= fixedItems) selectedIndex = fixedItems -1;

			// correct fixed menu-items
			if (fixedCount == 0) {
				// With no fixed template nothing is loaded from the data set and boundItems stays
				// empty.
				selectedIndex = 0;
				System.out.println("ERROR: no list items found");
			}
			else {
				// noticed value - total sub-items
				final int subTotal = walker;
				
				// load fixed items
				fixedCount = 0;
				// Non-hover list-items in document order, used as row templates for the records.
				XmlNode[] fixedList = new XmlNode[fixedItems];
				
				// create a xml node list from fixed menu-items
				walker = 0;
				XmlNode itemNode;
				String layerState = null;
				
				// omit all hover layers & other decoration layers than the selection-node itself
				for ( int n=0; n < subTotal; n++) {
					if ( (itemNode = xn.findChild("list-item",new int[]{walker + 1})) != null ) {
						if ((layerState = PharoApp.getAttr(itemNode,"display")) != null) {
							layerState = layerState.toLowerCase();    
							// A hover item with layer "under" becomes the under layer and any
							// other hover item the hover layer; if several match, the last one
							// read is kept.
							if (layerState.compareTo("hover") == 0) {
								layerState = PharoApp.getAttr(itemNode,"layer");
								if (layerState != null) {
									layerState = layerState.toLowerCase();
									if (layerState.compareTo("under") == 0) {
										underLayer = itemNode;
									}
									else {
										hoverLayer = itemNode;
									}
								}
								else {
									hoverLayer = itemNode;
									// Any non-null value works here; it only keeps this hover node
									// out of fixedList.
									layerState = "t";
								}
							}
							else {
								// Non-hover display values fall through as fixed items.
								layerState = null;
							}
						}
						
						if (layerState == null){
							fixedList[fixedCount++] = itemNode;
						}
					} // if
					walker++;
				} // for
				
				// Walks the data set record by record; ViewNode.next returns null after the last
				// one.
				XmlNode data = ViewNode.open(dataMarker,iterateName,null);
			
				int boundCount = 0;
				int fixItemCounter = 0;
				
				while (data != null) {
				
					Renderable itemView = new ViewNode();
					itemView.setViewport(posX,posY,itemWidth,itemHeight);		
					// Templates repeat in turn: with 2 templates and 5 records, rows use templates
					// 0, 1, 0, 1, 0.
					itemView.show(currentView,previousView,fixedList[fixItemCounter],false);
					
					boundItems.addElement(itemView);

					// next linked item
					boundCount++;
					fixItemCounter++;
					if (fixItemCounter >= fixedList.length) fixItemCounter = 0;
					
					data = ViewNode.next();
					
				} // while
				
				// In auto mode the bookmark starts at the first record once at least one row
				// exists.
				if (selectMode == 1 && (bookmark.length() > 0) && boundCount > 0) 
					ViewNode.postValue(bookmark,1);
			} // if
			
			
		} // if
		// static menu only
		else {
			// Static menu: every list-item gets a slot, including hover layers.
			int walker = 0;
			
			// prescan total menu-items
			while ( xn.findChild("list-item",new int[]{walker + 1}) != null) walker++;
			
			// reserve one slot per menu-item
			int menuTotal = walker;
			items = new Renderable[menuTotal];
			itemModes = new int[menuTotal];
			itemViews = new int[menuTotal];

			// load menu items in document order
			walker = 0;
			XmlNode tXn = null;
			
			// correct menu-scroll position
			if (selectedIndex >= menuTotal) selectedIndex = menuTotal -1;
			if (selectedIndex < 0) selectedIndex = 0;

			for (int t=0; t < menuTotal; t++) {
				if ((tXn = xn.findChild("list-item",new int[]{walker + 1})) != null) {
					// An item without a display attribute is a normal row.
					itemModes[t] = 1; // default
					itemCount++;
					
					// display mode
					if ( (attrValue = PharoApp.getAttr(tXn,"display")) != null) {
						attrValue = attrValue.toLowerCase();
						if (attrValue.compareTo("allways") == 0) {
							// normal menu-item
							itemModes[t] = 1; 
						}
						else if (attrValue.compareTo("hover") == 0) {
							itemModes[t] = 2;
							// Hover items are not rows, so itemCount ends as the number of mode-1
							// items.
							itemCount--;
														
							// under layer
							if ( (attrValue = PharoApp.getAttr(tXn,"layer")) != null) {
								attrValue = attrValue.toLowerCase();
								if (attrValue.compareTo("under") == 0) {
									// Only a hover item with layer "under" gets mode 3; other
									// hover items stay mode 2.
									itemModes[t] = 3;
								}
							}
						}
					}


					// default/ custom menu-item view
					if (itemModes[t] == 1) {
						// itemCount - 1 is this row's position among normal items, which is what
						// selectItem uses when it looks up itemViews.
						itemViews[itemCount - 1] = -1;
						if ( (attrValue = PharoApp.getAttr(tXn,"select-view")) != null) {
							try { itemViews[itemCount - 1] = Integer.parseInt(attrValue); } catch (Exception err) {}
						}
					}
					
					// Hover and under items also get views, drawn later by paintRange.
					items[t] = new ViewNode();
					items[t].setViewport(posX,posY,itemWidth,itemHeight);
					items[t].show(currentView,previousView,tXn,false);
				}
				walker++;		
			}
		}

		// update layout
		refreshLayers();
				
		// scroll-correction
		scrollIndex = selectedIndex;
		// When the selection starts past the first page, the window begins one row shifted so
		// render slides it into place; with boxHeight 90 and itemHeight 30, visibleCount is 3, so
		// selectedIndex 4 gives scrollOffset 30.
		if (scrollIndex > (visibleCount() - 1) ) scrollOffset = (vertical) ? itemHeight : itemWidth;

		// update layout
		refreshLayers();
		
		// data-binding support
		PharoApp.putSetting("sys.menu.hover",""+selectedIndex,true);
		// No item counts as selected until selectItem runs.
		PharoApp.putSetting("sys.menu.select","",true);
		
	}
	
	public final void setViewport(int x,int y, int width,int height) {
		posX = x;
		posY = y;
		boxWidth = width; 
		boxHeight = height;
	}

	
	/**
	 * Renders the items in from..to inclusive whose mode equals paintMode.
	 */
	private void paintRange(Graphics g,int paintMode,int from,int to) {
		for (int t=from; t <= to; t++) {
			if (itemModes[t] == paintMode) items[t].render(g);
		}
	}
	
	
	public final void render(Graphics g) {
		
		if (dataBound) {
			// The window ends at scrollIndex: scrollIndex 4 with visibleCount 3 gives first row 2,
			// drawing rows 2 to 4.
			int first = (scrollIndex + 1) - visibleCount(); 
			if (first < 0) first = 0;
				
			// process scroll-offset & correction
			if (scrollOffset > 0 ) {
				// A scroll of 30 pixels at speed 6 settles in five frames; the clamp stops it
				// overshooting zero.
				scrollOffset -= scrollSpeed; // smooth scroll effect
				if (scrollOffset < 0) scrollOffset = 0;
			}
			
			if (scrollOffset < 0 ) {
				scrollOffset += scrollSpeed; // smooth scroll effect
				if (scrollOffset > 0) scrollOffset = 0;
			}
			
			// start rendering
			if (vertical) g.translate(0,scrollOffset);
			else g.translate(scrollOffset,0);
			
			// yy totals every translation so the origin can be restored after the loop.
			int yy = scrollOffset;

			// lastIndex is exclusive: at most a page of rows, starting at first.
			int lastIndex =  boundItems.size();
			if (lastIndex > visibleCount()) lastIndex = visibleCount();
			lastIndex += first;
			
			// cul correction
			
			boolean screenTop = false;
			boolean screenBottom = false;
			// The up or left arrow is suppressed when the window starts at row 0.
			if (first == 0) screenTop = true;
			
			// Each pass translates by one row, so every row renders at the local origin.
			for (int t=first; t < lastIndex; t++) {		
				
				// skip the first and last item while they are scrolled partly out of view
				if ( ( (t > first) && (t < (lastIndex-1)) ) // visible
				|| (t == first && scrollOffset >= 0) 
				|| (t == lastIndex-1 && scrollOffset <= 0) ) {

				// paint under layer
					if (selectedIndex == t && underLayerItem != null) 
						underLayerItem.render(g); // rekening houden dat object ook animeren kan!
					
					// terminate menu at last menu-item
					if (t == boundItems.size() - 1 ) screenBottom = true;
					
					((Renderable) boundItems.elementAt(t)).render(g);
					
					// paint hover layer
					if (selectedIndex == t && hoverItem != null) 
						hoverItem.render(g); // rekening houden dat object ook animeren kan!

				} // if
				
				if (vertical) { g.translate(0,itemHeight); yy += itemHeight; }
				else { g.translate(itemWidth,0); yy += itemWidth; }
			} // for



			// Undoes the scroll offset and all per-row translations together.
			if (vertical) g.translate(0,-yy);
			else g.translate(-yy,0);

			// paint arrows
			
			g.setColor(0xFFFFFF);
			// Opens the clip to the full screen because the arrows are drawn outside the menu box.
			g.setClip(0,0,PharoApp.screenWidth,PharoApp.screenHeight);
			
			// blinking arrow
			if (boundItems.size() > 0) {
				if (vertical) {
					// Arrows sit outside the box, one arrow height plus arrowMargin away from its
					// edge.
					final int TOP = posY - PharoApp.getArrowHeight() - arrowMargin;
					if (!screenTop && PharoApp.isBlinkOn()) PharoApp.drawArrowUp(g,posX + (boxWidth / 2),TOP,Graphics.TOP | Graphics.HCENTER);
					
					final int BOTTOM = posY + boxHeight + PharoApp.getArrowHeight() + arrowMargin;
					if (!screenBottom && PharoApp.isBlinkOn()) PharoApp.drawArrowDown(g,posX + (boxWidth / 2),BOTTOM, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else { 
					// horizontal
					final int LEFT = posX - PharoApp.getArrowHeight() - arrowMargin;
					if(!screenTop && PharoApp.isBlinkOn()) PharoApp.drawArrowLeft(g,LEFT,posY + (boxHeight / 2),Graphics.LEFT | Graphics.VCENTER);
					
					final int RIGHT = posX + boxWidth + PharoApp.getArrowHeight() + arrowMargin;
					if (!screenBottom && PharoApp.isBlinkOn()) PharoApp.drawArrowRight(g,RIGHT,posY + (boxHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
				} // if

				// default soft-key label
				if (selectMode == 2) {
					// A label already set by someone else is kept.
					if (PharoApp.getLeftLabel().length() == 0) {
						PharoApp.setLeftLabel("$select");
					}
				}
			} // if
			
			// The static drawing below is skipped for data-bound menus.
			return;
		}
		
		// Same window logic as the bound branch, bounded by itemCount normal rows.
		int visibleTop = (scrollIndex + 1) - visibleCount(); 
		if (visibleTop < 0) visibleTop = 0;
			
		// process scroll-offset & correction
		if (scrollOffset > 0 ) {
			scrollOffset -= scrollSpeed; // smooth scroll effect
			if (scrollOffset < 0) scrollOffset = 0;
		}
		
		if (scrollOffset < 0 ) {
			scrollOffset += scrollSpeed; // smooth scroll effect
			if (scrollOffset > 0) scrollOffset = 0;
		}
		
		// start rendering
		if (vertical) g.translate(0,scrollOffset);
		else g.translate(scrollOffset,0);
		
		int yy = scrollOffset;

		// itemCount excludes hover items, so the window counts only normal rows.
		int lastIndex =  itemCount;
		if (lastIndex > visibleCount()) lastIndex = visibleCount();
		lastIndex += visibleTop;
		
		// cul correction
		
		boolean screenTop = false;
		boolean screenBottom = false;
		if (visibleTop == 0) screenTop = true;
		
		for (int t=visibleTop; t < lastIndex; t++) {		
			
			// skip the first and last item while they are scrolled partly out of view
			if ( ( (t > visibleTop) && (t < (lastIndex-1)) ) // visible
			|| (t == visibleTop && scrollOffset >= 0) 
			|| (t == lastIndex-1 && scrollOffset <= 0) ) {

				// terminate menu at last menu-item
				screenBottom = (t == itemCount - 1);
						
				// paint under layer
				if (selectedIndex == t) paintRange(g,3,lastIndex-1,items.length -1);		
				
				// Hover and under items are drawn only through paintRange, never as rows.
				if (itemModes[t] == 1) items[t].render(g);
				
				// paint hover layer
				if (selectedIndex == t && t < items.length) paintRange(g,2,t+1,items.length-1);		
			} // if

			if (vertical) { g.translate(0,itemHeight); yy += itemHeight; }
			else { g.translate(itemWidth,0); yy += itemWidth; }
		} // for
		
		if (vertical) g.translate(0,-yy);
		else g.translate(-yy,0);
		
		// paint arrows
		
		g.setColor(0xFFFFFF);
		g.setClip(0,0,PharoApp.screenWidth,PharoApp.screenHeight);
		
		PharoApp.getArrowHeight();
		
		// blinking arrow
		if (vertical) {
			final int TOP = posY - PharoApp.getArrowHeight() - arrowMargin;
			if (!screenTop && PharoApp.isBlinkOn()) PharoApp.drawArrowUp(g,posX + (boxWidth / 2),TOP,Graphics.TOP | Graphics.HCENTER);
			
			final int BOTTOM = posY + boxHeight + PharoApp.getArrowHeight() + arrowMargin;
			if (!screenBottom && PharoApp.isBlinkOn()) PharoApp.drawArrowDown(g,posX + (boxWidth / 2),BOTTOM, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else { // horizontal
			final int LEFT = posX - PharoApp.getArrowHeight() - arrowMargin;
			if(!screenTop && PharoApp.isBlinkOn()) PharoApp.drawArrowLeft(g,LEFT,posY + (boxHeight / 2),Graphics.LEFT | Graphics.VCENTER);
			
			final int RIGHT = posX + boxWidth + PharoApp.getArrowHeight() + arrowMargin;
			if (!screenBottom && PharoApp.isBlinkOn()) PharoApp.drawArrowRight(g,RIGHT,posY + (boxHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
		}

		// default soft-key label
		if (itemCount > 0 && selectMode == 2) {
			// Sets a default label only while the left label is empty.
			if (PharoApp.getLeftLabel().length() == 0) {
				PharoApp.setLeftLabel("$select");
			}
		}
	}
	
	/**
	 * Rows that fit in the box along the scroll axis, at least 1: a height of 100 with 30-pixel
	 * rows gives 3.
	 */
	private int visibleCount() {
		if (vertical) {
			int tempItems = (boxHeight / itemHeight);
			if (tempItems == 0) tempItems = 1;
			return tempItems;
		}
		else {
			int tempItems = (boxWidth / itemWidth);
			if (tempItems == 0) tempItems = 1;
			return tempItems;
		}
	}
	
	/**
	 * Passes the key to the selected row only; setEvent picks press or release.
	 */
	private void forwardKey(int keyCode,int gameCode,boolean setEvent) {
		if (dataBound) {
			// Guards against a selection past the last bound row, for example when no records
			// loaded.
			if (selectedIndex < boundItems.size()) 
				if (setEvent)
					((Renderable) boundItems.elementAt(selectedIndex)).keyPressed(keyCode,gameCode);
				else
					((Renderable) boundItems.elementAt(selectedIndex)).keyReleased(keyCode,gameCode);
			
			return;
		}

		if (selectedIndex < items.length) 
		if (setEvent)
			items[selectedIndex].keyPressed(keyCode,gameCode);
		else
			items[selectedIndex].keyReleased(keyCode,gameCode);
	}
	
	/**
	 * Up/left and down/right map to the scroll axis; afterwards the hover index is republished and
	 * the key forwarded to the selected row.
	 */
	public final void keyPressed(int keyCode,int gameCode) {
		// up
		if (gameCode == Canvas.UP && vertical || gameCode == Canvas.LEFT && !vertical) {
			// Mode 0 scrolls the window without moving the selection.
			if (selectMode == 0) {
				if (scrollIndex > 0) {
					scrollIndex--;
					// A negative offset animates the window back by one row.
					if (scrollIndex >= visibleCount() - 1) scrollOffset = (vertical) ? -itemHeight : -itemWidth;
				}
			}
			else if (selectedIndex > 0) {
				selectedIndex--;
				// Moves the window back once the selection leaves its top; scrollIndex is the last
				// visible row.
				if ((selectedIndex + (visibleCount() -1)) < scrollIndex) {
					scrollIndex--;
					scrollOffset = (vertical) ? -itemHeight : -itemWidth;
					if (scrollIndex < 0) scrollIndex = 0;
				}
	
				// select-event
				if (selectMode == 1) selectItem (selectedIndex + 1);	
				refreshLayers();
			}
			
		}
		
		// down
		if (gameCode == Canvas.DOWN && vertical || gameCode == Canvas.RIGHT && !vertical) {
			if (selectMode == 0) {
				// Within the first page it jumps straight past it: visibleCount 3 and scrollIndex
				// 0 give 3.
				if (scrollIndex < visibleCount() - 1) scrollIndex += (visibleCount() - scrollIndex); else scrollIndex++;
				// Clamped to the last row, counted from boundItems or from itemCount depending on
				// dataBound.
				if (scrollIndex > ( (dataBound) ? boundItems.size() - 1 : itemCount -1) ) scrollIndex = ( (dataBound) ? boundItems.size() - 1 : itemCount -1);
				else if (scrollIndex > visibleCount() - 1) scrollOffset = (vertical) ? itemHeight : itemWidth;
			}
			else if (selectedIndex < ((dataBound) ? boundItems.size() - 1 : itemCount -1) ) {
				selectedIndex++;
				// The selection becomes the window's last row, so moving down always scrolls once
				// past the first page.
				scrollIndex = selectedIndex;

				// correction
				if (scrollIndex > visibleCount() - 1) scrollOffset = (vertical) ? itemHeight : itemWidth;

				// select-event
				if (selectMode == 1) selectItem (selectedIndex + 1);
				refreshLayers();
			}
		}
		
		// Manual mode selects the highlighted row, passed 1-based.
		if ((gameCode == Canvas.FIRE || keyCode == PharoApp.leftSoftKey) && this.selectMode == 2) selectItem(selectedIndex + 1);

		// data-binding support
		PharoApp.putSetting("sys.menu.hover",""+selectedIndex,true);

		forwardKey(keyCode,gameCode,true);
	}
	
	/**
	 * Publishes each global under list-item index/select as a setting, walking path {index,1,k}
	 * with k counting from 1 until no node is found.
	 */
	private void loadGlobals(int index) {
		final int PATH[] = new int[]{index,1,1};
		XmlNode node = null;
		
		while ((node = config.findChild("list-item/select/global",PATH)) != null) {
			boolean validNode = true;
			String name = PharoApp.getAttr(node,"name");
			if (name == null) {
				validNode = false;
				System.out.println("WARNING: no global name for parameter found!");
			}
			
			// get valu
			String value = PharoApp.getAttr(node,"value");
			if (value == null) {
				if ( (value = PharoApp.getAttr(node,"bind")) != null) {
					// A bind attribute resolves to a value through ViewNode.findView.
					value = ViewNode.findView(value);
				}
				else {
					validNode = false;
					System.out.println("WARNING: no global value/bind for parameter found!");
				}
			}
		
			// A node missing its name or value is skipped, but the walk still moves on to the next
			// one.
			if (validNode) PharoApp.putSetting(name,value,true);
			
			PATH[2]++;
		} // while
		
	}
	
	/**
	 * index is 1-based; it is published, posted to the bookmark, used to load globals and mapped
	 * to a view transition.
	 */
	private void selectItem(int index) {
		// publish selected menu-item globally, which can be used from dataset binding-engine
		PharoApp.putSetting("sys.menu.select",""+index,true);
		
		// data bind handler
		if (bookmark.length() > 0) {
			ViewNode.postValue(bookmark, index);
		}
		
		// load and save global variables
		loadGlobals(index);
		
		// translate menu-item selection to view-index with correct view-translation
		if (defaultView > -1 || itemViews != null) {
			// itemViews is null for data-bound menus, so only defaultView applies there.
			int viewIndex = defaultView;
			// A row's own select-view takes precedence over the menu-wide one.
			if (itemViews != null && itemViews[index -1] != -1) viewIndex = itemViews[index - 1];
			if (viewIndex > -1) PharoApp.startTransition(viewIndex);
		}
	}
	
	public final void keyReleased(int keyCode,int gameCode) {
		// send event change to children
		forwardKey(keyCode,gameCode,false);
	}
	
	/**
	 * Pauses the bound rows and both layers; the static items array is not visited.
	 */
	public final void setPaused(boolean isPause) {
		for (int t=0; t < boundItems.size(); t++) {
			((Renderable) boundItems.elementAt(t)).setPaused(isPause);
		}
		
		if (hoverItem != null) hoverItem.setPaused(isPause);
		if (underLayerItem != null) underLayerItem.setPaused(isPause);
	}
	
	/**
	 * In static mode only the selected row animates; the layers update in both modes.
	 */
	public final void update() {
		if (!dataBound && selectedIndex < items.length) items[selectedIndex].update();
		if (hoverItem != null) hoverItem.update();
		if (underLayerItem != null) underLayerItem.update();
	}
	
	// constructor
	MenuList(final ViewNode view, final ViewNodeAccess ownerNode) {
		// -1 until show sets the real selection.
		selectedIndex = -1;
		items = null;
		boundItems = new Vector();
		bookmark = "";
		scrollOffset = 0;
	}
}
