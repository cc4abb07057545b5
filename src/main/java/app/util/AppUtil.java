package app.util;

public final class AppUtil
{

	/**
	 * Frame layout: 0 min, 1 max, 2 speed, 3 direction, 4 loop, 5 ping-pong, 6 current. The array
	 * needs at least 7 entries. Ping-pong implies looping. Speed is stored unsigned; direction
	 * comes from min/max order, so min > max plays backwards.
	 */
	public static void initRange(int[] frame, int min, int max, int speed, boolean looped, boolean pingPong)
	{
		if (frame == null) return;


		/*
		A - MIN
		B - MAX
		C - SPEED
		D - DIR
		E - LOOP
		F - PING PONG
		G - CURRENT FRAME
		*/
		frame[0] = min;
		frame[1] = max;
		frame[2] = Math.abs(speed);
		frame[4] = looped || pingPong ? 1 : 0;
		frame[5] = pingPong ? 1 : 0;
		frame[6] = min; // current frame .. reset to min
		resetDirection(frame);


	}

	/**
	 * Equal min and max give direction -1.
	 */
	public static void resetDirection(int frame[])
	{
		if (frame == null) return;

		frame[6] = frame[0];
		// dir
		if (frame[1] > frame[0])
		{
			frame[3] = 1;
		}
		else
		{
			frame[3] = -1;
		}
	}


	/**
	 * Example: min 0, max 3, speed 2. Looping goes 0, 2, then 4 passes max and resets to 0.
	 * Ping-pong goes 0, 2, then swaps ends to min 3, max 0 and continues 3, 1, then swaps back to
	 * 0. Non-looping goes 0, 2, 3 and stays at 3.
	 */
	public static void advance(int frame[])
	{
		if (frame == null) return;

		// next

		boolean bounds = false;
		if (frame[3] == 1)
		{
			frame[6] += frame[2];

			if (frame[6] > frame[1]) bounds = true;
		}
		else
		{
			frame[6] -= frame[2];
			if (frame[6] < frame[1]) bounds = true;
		}


		// We out side the bounds/.. reset the frame with bounds
		// check if it needs to reset back to the other end and reverse direction
		// If looping set it to the opposite extreme
		if (bounds)
		{
			// Looping: for ping pong invert the min/max, then reset the direction
			if (frame[4] == 1)
			{
				if (frame[5] == 1)
				{
					int tempMin = frame[1];
					frame[1] = frame[0];
					frame[0] = tempMin;
				}
				resetDirection(frame);
			}
			else // not looping.. stay at end
			{
				// Reset so it stays at the last frame
				frame[6] = frame[1];
			}
		}

	}


	public static void setTimer(int timerId, int[] timerIncrements, long[] timers, int timer)
	{
		timerIncrements[timerId] = timer;
		timers[timerId] = 0;
	}

	public static boolean isTimerElapsed(int timerId, int[] timerIncrements, long[] timers)
	{
		boolean timerReached = false;

		long now = System.currentTimeMillis();
		// Zero marks an unarmed timer. The first call only arms it, so it returns false unless the
		// increment is 0 or less.
		if (timers[timerId] == 0)
		{
			timers[timerId] = now + timerIncrements[timerId];
		}

		if (now >= timers[timerId])
		{
			timerReached = true;
			// The next deadline counts from now, so a late tick never fires several times to catch
			// up.
			timers[timerId] = now + timerIncrements[timerId];
		}
		return timerReached;
	}

	public static void initAnimated(int[] frame, int timerId,
								int[] timerIncrements, long[] timers,
								int minFrame, int maxFrame, int timer, int frameSpeed,
								boolean loop, boolean pingPong)
	{
		initRange(frame, minFrame, maxFrame, frameSpeed, loop, pingPong);
		setTimer(timerId, timerIncrements, timers, timer);
	}

	/** Updates an animation - returns true if the animation updated */
	public static boolean tickAnimation(int[] frame, int timerId,
										int[] timerIncrements, long[] timers)
	{
		boolean changed = false;
		// At most one frame step per elapsed timer.
		if (isTimerElapsed(timerId, timerIncrements, timers))
		{
			advance(frame);
			changed = true;
		}
		return changed;
	}



	/**
	 * '|' marks a line break in both input and output. Example: width 100 with charWidth 8 gives
	 * 12 characters per line. numLines must equal the '|' count plus one, since splitLines sizes
	 * its array from it.
	 */
	public static final String[] wrapText(String text, int maxLineWidth, int charWidth)
	{
		final StringBuffer returnText = new StringBuffer("");
		final int length = text.length();
		final int charactersPerLine = maxLineWidth / charWidth;

		// If the length of text fits on one line.. put it there
		int numLines = 1;
		if (length <= charactersPerLine)
		{

			for (int i = 0; i < text.length(); i++)
			{
				if (text.charAt(i) == '|') { ++numLines; }
			}
			returnText.append(text);
		}
		else
		{

			int lastConsumed = 0; // last pos in string its looked

			int currentLineIndex = 0;



			for (int pos = 0; pos < length; pos++)
			{
				if ( text.charAt(pos) == ' ' || (pos == length - 1) || (text.charAt(pos) == '|') )
				{
					int end = pos;

					// If last char.. capture it in the copy
					if (pos == length - 1)
					{
						end = length;
					}


					int wordLength = end - lastConsumed;
					if (wordLength == 0)
					{
						// empty word, nothing to append
					}
					else if (wordLength <= charactersPerLine)
					{

						if (currentLineIndex + (wordLength) <= charactersPerLine)
						{
							returnText.append(text.substring(lastConsumed, end));
							currentLineIndex += wordLength;
						}
						else
						{
							// No break before the very first word.
							if (lastConsumed != 0) returnText.append('|');

							returnText.append(text.substring(lastConsumed, end));

							currentLineIndex = wordLength;
							++numLines;
						}
					}
					else // larger.. split it
					{
						int start = lastConsumed;
						// If the current line can fill up the left side.. put some on it
						// overflow
						// Only do it if less than half of the line is used
						if (currentLineIndex < charactersPerLine / 2)
						{
							int subEnd = start + (charactersPerLine - currentLineIndex);
							returnText.append(text.substring(start, subEnd));

							start = subEnd;
						}

						while (start < end)
						{
							int subEnd = start + charactersPerLine;
							if (subEnd > end) subEnd = end;

							if (start != 0) returnText.append('|');
							returnText.append(text.substring(start, subEnd));
							currentLineIndex = subEnd - start;
							start = subEnd;
							++numLines;
						}
					}

					if (text.charAt(pos) == '|')
					{
						returnText.append('|');
						++numLines;
						currentLineIndex = 0;
					}
					else if (pos < length - 1 && currentLineIndex != 0 && currentLineIndex <= charactersPerLine - 1)
					{
						returnText.append(" ");
						++currentLineIndex;
					}
					lastConsumed = pos + 1;
				}
			}
		}

		return splitLines(returnText, numLines);
	}

	/**
	 * Splits on '|' and trims each line. An array entry no text reaches stays null.
	 */
	private static final String[] splitLines(StringBuffer buff, int iNumLines)
	{
		String line = "";
		int currentLine = 0;
		int currentChar = 0;
		String[] lines = new String[iNumLines];

		int length = buff.length();
		for (int i = 0; i < length; i++)
		{
			if (buff.charAt(i) == '|')
			{
				line = buff.toString().substring(currentChar, i);
				lines[currentLine] = line.trim();
				currentLine++;
				currentChar = i + 1;
			}
			else if (i == length - 1)
			{
				line = buff.toString().substring(currentChar, i + 1);
				lines[currentLine] = line.trim();
			}
		}

		return lines;
	}
}
