package app.sound;

import app.common.PharoApp;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
* Sound Player creates and manages sounds.
*
*  loadSound(name) loads a sound with a given name from the resource file
*  playSound(name, loop) plays a sound, loading it first if needed.
*  stopAll() stops all sounds.
*
*/
public final class SoundPlayer
{
	/**
	 * Level passed to VolumeControl.setLevel (0 to 100). At exactly 100 the control is never
	 * fetched and the player keeps its own level.
	 */
	private static int volume = 40;

    private static int slotCounter = 0;
    private static int maxPlayers = 3;

    /**
     * players and soundNames are parallel arrays: soundNames[i] names the player in slot i. Both
     * hold three entries.
     */
    private static Player[] players = new Player[3];
	private static String soundNames[] = new String[maxPlayers];
	private static String currentSound = "";


	/**
	 * Loads into the first empty slot. When all slots are full, slot 0 is closed, the rest shift
	 * down one and the new sound goes last, so slot 0 is always the oldest. Does nothing if the
	 * name has no setting.
	 */
	public static void loadSound(String name)
	{
		int slot = -1;

		try
		{
			String setting = null;
			if ( (setting = PharoApp.getSetting( name )) == null ) return;


            for (int i = 0; i < players.length; i++)
            {
                if (players[i] == null)
                {
                    slot = i;
		            break;
                }

            }

            if (slot == -1)
            {
				System.out.println("POP SOUND");
				// Clear the oldest loaded one..
				if (players[0] != null)
				{
					try	{ players[0].stop(); } catch (Exception e) { } // ignore
					try {	players[0].deallocate(); } catch (Exception e) { } // ignore
					try {	players[0].close(); } catch (Exception e) { } // ignore

					for (int i = 1; i < players.length; i++)
					{
						players[i-1] = players[i];
						soundNames[i-1] = soundNames[i];
					}
					players[players.length-1] = null;
					soundNames[players.length-1] = null;

				}

				slot = players.length-1;
            }


			System.out.println("LOADING SOUND: " + slot);


			// The setting value is the resource path of the MIDI data.
			players[slot] = Manager.createPlayer( PharoApp.instance.getClass().getResourceAsStream(setting), "audio/midi" );
            players[slot].realize();

		    // player[slot] volume controller
            VolumeControl vc = null;
            if ( volume != 100 &&
                 (vc = (VolumeControl) players[slot].getControl("VolumeControl")) != null )
                vc.setLevel (volume);

	        // A failed prefetch leaves the player realized and still usable, so the sound is kept.
	        try
			{
				players[slot].prefetch();
			}
			catch (Exception e) {}


            // The name is recorded only after creation and realize succeed, so indexOfSound never
            // finds a half-built player.
            soundNames[slot] = name;
        }
		catch ( Exception e )
		{
			// On failure the slot is closed and emptied so it can be reused.
			if (players[slot] != null) players[slot].close();
			players[slot] = null;
			soundNames[slot] = null;
		}

	}

	/** Stop all the sounds */
	public static void stopAll()
	{
		if (players == null) return;

		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				try
				{
					players[i].stop();
				}
				catch (Exception e) { }
			}
		}
	}


	public static void playSound(String name, boolean loop)
	{
		if (PharoApp.isPaused()) return;
		if (!PharoApp.isSoundOn()) return;
		// Only one sound plays at a time; every play stops the others first.
		stopAll();

		String setting = null;
		if ( (setting = PharoApp.getSetting( name )) == null ) return;


		// if sound has not been loaded.. Open it and trim off the oldest one (if max is full)
		boolean autoResetTime = true;
		if (indexOfSound(name) == -1)
		{
			autoResetTime = false; // freshly loaded, no need to rewind
			loadSound(name);
		}


		// Only reset the time if the name differs from the current sound
		if (autoResetTime)
		{
			autoResetTime = name.compareTo(currentSound) != 0;
		}

		int index = -1;
		if ( (index = indexOfSound(name)) > -1 )
		{
			try
			{
				// Checked again because loading may have taken time.
				if (PharoApp.isPaused()) return;
				if (!PharoApp.isSoundOn()) return;

				System.out.println("PLAYING SOUND: " + index);
				if (loop)
				{
					// A loop count of -1 repeats until stopped.
					players[index].setLoopCount(-1);
				}
				else
				{

					players[index].setLoopCount(1);
				}


				// Rewind the player before starting it again
				try
				{
					if (autoResetTime)
						players[index].setMediaTime(0);
				}
				catch (Exception e)
				{

				}

				players[index].start();
			}
			catch ( Exception e )
			{


			}
        }
	}


	/**
	 * Returns the slot holding the named sound, or -1 for null or a name not loaded.
	 */
	private static int indexOfSound(String name)
	{
		if (name == null) return -1;

		for (int i = 0; i < soundNames.length; i++)
		{
			if (soundNames[i] != null)
			{
				if (soundNames[i].compareTo(name) == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}

}
