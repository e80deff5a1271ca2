/*
 * Runs the game's main menu as one process: getKind sets up shared state, then keeps calling the
 * host's system loop and requesting repaints until a choice fills nextState, which it returns.
 * Each paint advances a small state machine: 100 loads two images, 0 plays the opening wipe, 2
 * reads keys and redraws the menu, and 1 plays the closing wipe and picks nextState from
 * menuIndex. Images, key bits, sound and wipe progress all live in the owner object, so paint and
 * keyPressed depend on init having run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseProcess
{
    /**
     * Set from owner in init; it stays null before that, so paint and keyPressed must not run
     * before getKind.
     */
    private V09DMK_P5 game = null;
    private int nextState;
    private boolean needRepaint;
    /**
     * Paint phase: 100 loading, 0 opening wipe, 2 interactive menu, 1 closing wipe.
     */
    private int state;
    /**
     * Kept in 0..menuItems.length-1 by the wraparound in paint; it also picks the action in
     * updateTransition.
     */
    private int menuIndex = 0;
    private String menuItems[] = {
        "\u5F00 \u59CB \u6E38 \u620F", "\u7EE7 \u7EED \u6E38 \u620F", "\u6E38 \u620F \u5E2E \u52A9", "\u58F0 \u97F3 : ", "\u5173 \u4E8E", "\u9000 \u51FA \u6E38 \u620F"
    };
    /**
     * Indexed by V09DMK_P5.iStateSnd and appended only to item 3.
     */
    private String soundOptions[] = {
        " \u5173", " \u5F00"
    };
    private boolean canContinue = false;
    
    private synchronized boolean init()
    {
        // The old image array is dropped and garbage-collected before the new one is allocated,
        // which reduces peak memory for the images.
        game = (V09DMK_P5)owner;
        Canvas canvas = game.canvas;
        nextState = -1;
        needRepaint = true;
        state = 100;
        game.tempImg = null;
        System.gc();
        game.tempImg = new Image[3];
        
		// Both counters must be positive; for example, a level of 0 leaves continue disabled and
		// greyed out.
		if(game.iLevelMajor > 0 && game.iPlayCount > 0)
		{
			canContinue = true;
		}
        return true;
    }
    
    private void clearScreen(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
    }
    
    private void drawMenu(Graphics g)
    {
        int textColor = 0xffffff;
        int shadowColor = 0x000000;
        clearScreen(g);
        // Anchor 20 is TOP|LEFT, and the 17 used below is TOP|HCENTER.
        g.drawImage(game.tempImg[0], 0, 0, 20);
        String s = menuItems[menuIndex];
        if(menuIndex == 3)
        {
            s = s + soundOptions[V09DMK_P5.iStateSnd];
        }
        // The disabled continue item is drawn in swapped colours so it looks greyed out.
        if(!canContinue && menuIndex == 1)
        {
            textColor = 0;
			shadowColor = 0xd3d3cb;
        }
        g.setColor(0xff00);
        g.drawString("<-", 50, 160, 17);
        g.drawString("->", 130, 160, 17);
        game.drawShadowString(g, s, 88, 160, textColor, shadowColor, 17);
        game.drawTempRegion(g, 1, 88, 182, 0, 0, 152, 11, 0, 17);
    }
    
    private void loadImages()
    {
        game.loadTempImage("RECTT", 0);
        game.loadTempImage("RECTF", 1);
        // If either image failed to load, state stays 100 and the next paint tries the load again.
        if((game.tempImg[0] == null) | (game.tempImg[1] == null))
        {
            return;
        } else
        {
            state = 0;
            return;
        }
    }
    
    private void drawIntro(Graphics g)
    {
        // The menu is drawn under the wipe on every frame; once wipeOut reports it is done, input
        // is accepted in state 2.
        if(game.wipeOut(4, 2))
        {
            state = 2;
        }
        drawMenu(g);
        game.drawWipe(g);
    }
    
    private void updateTransition(Graphics g)
    {
        // Only after the wipe finishes does the choice map to nextState: indices 0 and 1 go to 2,
        // 2 to 4, 3 to 3 and 4 to 5, while 5 calls exit; getKind then returns that value.
        if(game.wipeIn(4, 2))
        {
            if(menuIndex == 0)
            {
                nextState = 2;
                // Only the paths that lead into play free the menu images.
                game.tempImg[0] = null;
                game.tempImg[1] = null;
                game.iEzInKey = 0;
                game.iEzOutKey = 0;
            }
			else if(menuIndex == 1)
			{
				nextState = 2;
                game.tempImg[0] = null;
                game.tempImg[1] = null;
                game.iEzInKey = 0;
                game.iEzOutKey = 0;
			}
            else if(menuIndex == 2)
            {
                nextState = 4;
                game.iEzInKey = 0;
                game.iEzOutKey = 0;
            }
            else if(menuIndex == 3)
            {
                nextState = 3;
                game.iEzInKey = 0;
                game.iEzOutKey = 0;
            }
            else if(menuIndex == 4)
            {
                nextState = 5;
                game.iEzInKey = 0;
                game.iEzOutKey = 0;
            }
            else if(menuIndex == 5)
            {
                game.exit();
            }
            game.setWaitTime(70);
            game.playMidi(-1);
            // Leaves a black frame so the next process starts on a blank screen.
            g.setColor(0);
            g.fillRect(0, 0, game.iCvsWidth, game.iCvsHeight);
            return;
        } else
        {
            drawMenu(g);
            game.drawWipe(g);
            return;
        }
    }
    
    public final int getKind()
    {
        if(init())
        {
            // Run the system loop until a menu choice sets the next state
            do
            {
                // A nonzero result skips both the exit check and the repaint request for this
                // pass.
                if(game.loopSystemCall() != 0)
                {
                    continue;
                }
                if(nextState >= 0)
                {
                    break;
                }
                game.requestPaint();
            } while(true);
            return nextState;
        } else
        {
            return 0;
        }
    }
    
    public final void paint(Graphics g)
    {
        // Resets any translation and clip left by earlier drawing so that coordinates are
        // absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, game.iCvsWidth, game.iCvsHeight);
        g.setFont(game.fontSmall);
        if(state == 100)
        {
            clearScreen(g);
            loadImages();
            return;
        }
        if(needRepaint)
        {
            clearScreen(g);
            needRepaint = false;
        }
        if(state == 0)
        {
            drawIntro(g);
            return;
        }
        if(state == 1)
        {
            updateTransition(g);
            return;
        }
        if(state == 2)
        {
            // Each test is edge detection: a bit counts only if it is set in iKeyNew and was not
            // set in iKeyOld, so holding a key does not repeat it.
            if(((game.iKeyNew & 0x10000) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x20) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x20000) & ~(game.iKeyOld)) != 0)
            {
                switch(menuIndex)
                {
                case 0:
                    game.playMidi(6);
                    game.bContinue = false;
                    state = 1;
                    break;

                case 4:
                    game.playMidi(6);
                    state = 1;
                    break;
				// Unlike case 0, this sets bContinue to true, and it does nothing when continue is
				// disabled.
				case 1:
					if(canContinue)
					{
						game.playMidi(6);
						game.bContinue = true;
						state = 1;
					}
					break;
                case 2:
                    game.playMidi(6);
                    state = 1;
                    break;
                case 5:
                    game.playMidi(6);
                    state = 1;
                    break;

                // This changes the sound setting and stays in state 2, so the menu never starts a
                // transition for this item.
                case 3:
                    game.changeSnd(-1, 6);
                    break;
                default:
                    break;
                }
            } else
            if(((game.iKeyNew & 0x2000) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x10) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x1000) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x4) & ~(game.iKeyOld)) != 0)
            {
                menuIndex--;
                game.playMidi(7);
                // Moving back from index 0 wraps to the last item, index 5.
                if(menuIndex < 0)
                {
                    menuIndex = menuItems.length - 1;
                }
            } else
            if(((game.iKeyNew & 0x4000) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x40) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x8000) & ~(game.iKeyOld)) != 0 || ((game.iKeyNew & 0x100) & ~(game.iKeyOld)) != 0)
            {
                menuIndex++;
                game.playMidi(7);
                // Moving forward from index 5 wraps to 0.
                if(menuIndex > menuItems.length - 1)
                {
                    menuIndex = 0;
                }
            }
            drawMenu(g);
            // Clearing the bits here stops the same press from being handled again on the next
            // frame.
            game.iKeyNew = 0;
        }
    }
    
    public MainMenu()
    {
        game = null;
        menuIndex = 0;
    }
    
    public final void keyPressed(int keyCode)
    {
        // Key codes are made positive before the owner maps them.
        int key = Math.abs(keyCode);
        game.keyProcess(key);
        // The right soft key, after taking the absolute value, is turned into the 0x20000 confirm
        // bit, which state 2 handles as a selection.
        if(key == ProcessHostMidlet.KEY_RIGHTPAD)
        {
            game.iKeyNew = 0x20000;
        }
    }
    
    public final void keyReleased(int keyCode)
    {
    }
    
    public final void keyRepeated(int keyCode)
    {
    }
    
    public final void start()
    {
        // Makes the next paint outside the loading phase clear the whole screen first.
        needRepaint = true;
    }
    
    public final void stop()
    {
    }
    public final void prepare()
    {
    }
}
