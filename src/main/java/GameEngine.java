/**
 * GameEngine keeps shared static game state and the static routines that read it. initNodeTable
 * fills an action array per set kind, and applyOpcode runs one action by its opcode, mostly
 * through Action and activeGame. layoutBlock fills the result panel from activeGame's current
 * card: it writes its cells, picks a message from the threshold tables, and attaches one of four
 * grade layouts. fitLine measures a TextCell and splits multiline text into ranges that fit its
 * maxWidth. renderSegment places a segment between two rows using 16.16 fixed-point interpolation.
 * activeGame must be set before layoutBlock or any opcode that reads it runs.
 */
public final class GameEngine
{
	public static short[][] shortGrid;
	public static boolean primaryFlag;
	public static int counter;
	public static boolean secondaryFlag;
	public Font font;
	public static short shortValue;
	public Profile profile;
	public static short[] shortBuffer;
	public static short index;
	public static boolean[] flags;
	public static ResourceCache cache;
	public static int total;
	public static boolean toggle;
	public byte mode;
	public static short offset;
	public Record record;
	public static final int[] intTable = new int[0];
	public static short count;
	public static byte state;
	public static final int[] valueTable = new int[0];
	public static byte[] bytes;
	public static StringBuffer textBuffer;
	public static final int[] limitTable = new int[0];
	public static Store store;
	public static short[] shortList;
	public static Session session;
	public Entry entry;
	/**
	 * Scanned over indexes 0 to 3 in layoutBlock; the first entry the enemy score reaches gives
	 * choice, which selects layout element 97 plus the index.
	 */
	public static final int[] gradeThresholds = {1000, 500, 250, 0};
	/**
	 * Scanned from index 4 down to 0 in layoutBlock; the first entry the health percentage exceeds
	 * picks message 152 plus the index, so it needs at least five entries.
	 */
	public static final int[] healthThresholds = {0, 20, 40, 60, 80};
	/**
	 * Game event read by layoutBlock and by several opcodes in applyOpcode; its current index
	 * selects the card they work on.
	 */
	public static GameEvent activeGame;
	/**
	 * Scanned from index 0 upward over five entries in layoutBlock; the first entry the enemy
	 * score reaches picks message 152 plus the index.
	 */
	public static final int[] scoreThresholds = {1000, 750, 500, 250, 0};
	public static boolean running = true;

	/**
	 * Sizes the array from actionCount. Kind 0 then fills slots 0 to 20 and kind 2 fills slots 0 to
	 * 19, so actionCount must return at least 21 or 20 for those kinds, or an index error is thrown.
	 * Slots are filled out of order but each only once; any other kind leaves every slot null.
	 */
	public static void initNodeTable(ActionSet aentry)
	{
		switch (aentry.kind)
		{
			case 0 :
				aentry.actions = new Action[actionCount(aentry)];
				aentry.actions[0] = new Action(14);
				aentry.actions[1] = new Action(29);
				aentry.actions[2] = new Action(28);
				aentry.actions[3] = new Action(11);
				aentry.actions[18] = new Action(19);
				aentry.actions[19] = new Action(1);
				aentry.actions[4] = new Action(0);
				aentry.actions[7] = new Action(16);
				aentry.actions[8] = new Action(7);
				aentry.actions[9] = new Action(4);
				aentry.actions[10] = new Action(6);
				aentry.actions[5] = new Action(22);
				aentry.actions[6] = new Action(9);
				aentry.actions[13] = new Action(20);
				aentry.actions[14] = new Action(24);
				aentry.actions[15] = new Action(18);
				aentry.actions[16] = new Action(2);
				aentry.actions[17] = new Action(21);
				aentry.actions[11] = new Action(25);
				aentry.actions[12] = new Action(8);
				aentry.actions[20] = new Action(27);
				break;

			case 2 :
				aentry.actions = new Action[actionCount(aentry)];
				aentry.actions[0] = new Action(14);
				aentry.actions[1] = new Action(29);
				aentry.actions[2] = new Action(28);
				aentry.actions[3] = new Action(11);
				aentry.actions[7] = new Action(16);
				aentry.actions[4] = new Action(0);
				aentry.actions[8] = new Action(7);
				aentry.actions[9] = new Action(26);
				aentry.actions[10] = new Action(6);
				aentry.actions[5] = new Action(22);
				aentry.actions[6] = new Action(9);
				aentry.actions[11] = new Action(25);
				aentry.actions[12] = new Action(8);
				aentry.actions[14] = new Action(12);
				aentry.actions[15] = new Action(15);
				aentry.actions[13] = new Action(17);
				aentry.actions[17] = new Action(5);
				aentry.actions[19] = new Action(23);
				aentry.actions[18] = new Action(13);
				aentry.actions[16] = new Action(30);
				break;

			default :
				aentry.actions = new Action[actionCount(aentry)];
				break;
		}
	}

	private static void layoutBlock(Action node)
	{
		boolean hasEnemy;
		TextCell cntdwnLabel;
		Panel screen = Action.sceneOf(getRootCanvas()).panel;
		Action.start(Action.resource(106509), 0);
		getFont(3);
		Layout toolbox = screen.layout;
		GameEvent event = activeGame;
		hasEnemy = Action.isEnemy(event);
		int cardNum = event.current;
		Card currentCard = event.cards[cardNum];
		Card shown;
		// While the current card is not finished, the panel shows card 0 instead of the current
		// one.
		if (isNotFinished(currentCard))
		{
			shown = event.cards[0];
		}
		else
		{
			shown = currentCard;
		}

		Fighter avatar = shown.player;
		Fighter enemy = shown.opponent;
		TextBuffer string;
		if (hasEnemy)
		{
			cntdwnLabel = getCell(toolbox, 84);
			Action
					.setText(
							new TextBuffer(Action.scoreOf(enemy), 2),
							cntdwnLabel);
			cntdwnLabel = getCell(toolbox, 85);
			Action.setText(
							new TextBuffer(Action.healthOf(enemy), 2),
							cntdwnLabel);
			cntdwnLabel = getCell(toolbox, 86);
			Action
					.setText(
							new TextBuffer(avatar.stats[3],
									2), cntdwnLabel);
		}
		else
		{
			cntdwnLabel = getCell(toolbox, 88);
			Action.setText(
							new TextBuffer(Action.healthOf(enemy), 2),
							cntdwnLabel);
			short lvl = enemy.level;
			int exp = avatar.stats[0];
			cntdwnLabel = getCell(toolbox, 90);
			int div = 0;
			int deci = 0;

			// Only divides when the level is nonzero; otherwise the panel shows 0.0. For example,
			// exp 17 and lvl 5 give div 3 and deci (17-15)*10/5 = 4, shown as "3.4".
			if (lvl != 0)
			{
				div = exp / lvl;
				deci = (exp - div * lvl) * 10 / lvl;
			}

			string = new TextBuffer(div, 2);

			appendArray(toShortString("."), string);

			appendArray(new TextBuffer(deci, 2), string);

			Action.setText(string, cntdwnLabel);
			cntdwnLabel = getCell(toolbox, 92);
			Action
					.setText(
							new TextBuffer(avatar.stats[3],
									2), cntdwnLabel);
		}

		Widget picList9 = getList(toolbox, 96);
		Action.setVisible(!hasEnemy, picList9);

		Widget picList10 = getList(toolbox, 95);
		Action.setVisible(hasEnemy, picList10);

		if (hasEnemy)
		{
			// When countUnmatched holds, message 158 gets the one-based card number inserted at
			// its front.
			if (countUnmatched(event))
			{
				string = new TextBuffer(getArray(screen.layout, 158), 2);
				Action.insert(string, 0, new TextBuffer(cardNum + 1, 2));
			}
			else
			{
				if (cardNum == 0)
				{
					int v = 0;
					short n = Action.scoreOf(enemy);
					// first threshold reached picks the message
					for (int i = 0; i < 5; i++)
					{
						if (n >= scoreThresholds[i])
						{
							v = i;
							break;
						}
					}
					string = getArray(screen.layout, 152 + v);
				}
				else
				{
					string = getArray(screen.layout, 156);
				}
			}
		}
		else
		{
			GameEvent gameEvent = event;
			short c = Action.healthOf(enemy);
			int t = gameEvent.target;
			int p;
			// A grade other than 3 on a bluffing event shows message 157 ahead of every other
			// case.
			if ((Action.grade(c, t) != 3) && gameEvent.bluff)
			{
				string = getArray(screen.layout, 157);
			}
			else if (countUnmatched(event))
			{
				string = new TextBuffer(
						getArray(screen.layout, 158), 2);
				Action.insert(string, 0, new TextBuffer(cardNum + 1, 2));
			}
			else
			{
				if (cardNum == 0)
				{
					// p is health as a whole percentage of target, clamped to at least 1. For
					// example, c 30 and t 120 give p 25.
					p = 100 * c / t;
					if (1 > p)
					{
						p = 1;
					}
					int v = 0;
					for (int i = 4; i >= 0; i--)
					{
						if (p > healthThresholds[i])
						{
							v = i;
							break;
						}
					}
					string = getArray(screen.layout, 152 + v);
				}
				else
				{
					string = getArray(screen.layout, 156);
				}
			}
		}

		showMessage(string, screen);
		TextCell pic = screen.messageCell;
		// The message cell is only refreshed when its state actually changes to 1.
		if (pic.state != 1)
		{
			pic.state = 1;
			Action.refresh(pic);
		}

		if (isFlagSet(event))
		{
			cntdwnLabel = getCell(toolbox, 94);
			GameEvent gameEvent = event;
			Fighter enemy1 = getMainCard().player;
			Action
					.setText(
							addLength(
									gameEvent.title,
									enemy1),
							cntdwnLabel);
		}
		int choice;
		if (Action.isEnemy(event))
		{
			final short enemyScore = Action.scoreOf(enemy);
			// A scored card picks choice from gradeThresholds, so choice stays -1 if no threshold is
			// reached; an unscored card always gets choice 3.
			if (isScored(currentCard))
			{
				int grade = -1;
				for (int i = 0; i < 4; i++)
				{
					if (enemyScore >= gradeThresholds[i])
					{
						grade = i;
						break;
					}
				}

				choice = grade;
			}
			else
			{
				choice = 3;
			}
		}
		else
		{
			GameEvent gameEvent = event;

			final short defense = Action.healthOf(enemy);
			// Without an enemy, choice comes straight from grade of health against the event
			// target.
			choice = Action.grade(defense,
					gameEvent.target);
		}

		// choice selects one of the consecutive layout elements starting at 97. That element is
		// attached, styled with its own style and redrawn.
		Element llayout = Action.elementAt(
				toolbox, 97 + choice);
		Action.attach(screen, llayout);
		applyStyle(llayout, llayout.style);

		Element item = llayout;
		Action.redraw(item);

		ColorSet obj = cache.colors;
		// Every choice below 3 tints the cached colors, and list 15 is only shown when choice is
		// not 3.
		if (choice <= 2)
		{
			tint(8, 65536, 0, true, obj);
		}

		Action.setVisible(choice != 3, getList(screen.layout, 15));
		final boolean fill = true;
		Action.setBounds(screen.left, screen.top,
				screen.width, screen.height, screen);
		screen.refresh(fill);
	}

	/**
	 * Applies the opcode of the given action.
	 */
	public static void applyOpcode(
			boolean isActive, Action node)
	{
		// Opcodes without a case return without doing anything; opcodes 1 and 21 both hand the
		// node to Action.execute.
		switch (node.kind)
		{
			case 0 :
			{
				Scene scene = Action.sceneOf(getRootCanvas());
				Action.enable(false, createPainter(
						1, scene.group));
				// When inactive, the current player's length is added to the event message. The
				// main player's reward is appended only when the current card is disabled and the
				// current index is 0, and then the event advances.
				if (!isActive)
				{
					GameEvent gameEvent = activeGame;
					Fighter avatar = gameEvent.cards[gameEvent.current].player;
					addLength(Action.messageOf(gameEvent), avatar);
					Fighter mainPlayer = getMainCard().player;
					TextBuffer string = Action.messageOf(gameEvent);
					int n = gameEvent.current;
					if (!getCurrentCard().enabled && n == 0)
					{
						appendStat(string, mainPlayer.reward);
					}

					Action.advance(gameEvent);
				}
				updateStats(false, false,
						scene.menu);
				return;
			}

			case 1 :
				Action.execute(node);
				return;

			case 5 :
				clearSlot(19);
				return;

			case 6 :
			{
				ColorSet palette = Action.palette();
				clearSlot(5);
				Action.applyColor(5, palette);
				clearSlot(6);
				Action.applyColor(6, palette);
				Action.controls()[20].trigger();
				return;
			}

			case 9 :
			{
				Control control = Action.sceneOf(getRootCanvas()).menu;
				final boolean isVisible = false;
				Action.showControl(isVisible, control);
				updateStats(true,
						false, control);
				control.setActive(true);
				return;
			}

			case 11 :
			{
				Scene scene = Action.sceneOf(getRootCanvas());
				Group group = scene.group;
				Action.select(true, createPainter(
						1, group));
				return;
			}

			case 12 :
				if (!isActive)
				{
					GameEvent gameEvent = activeGame;
					final int cardnum = gameEvent.current;
					// Adds 2 to the current card's health only when isActive is false.
					gameEvent.cards[cardnum].health += 2;
				}
				return;

			case 14 :
			{
				Monitor ctrl = Action.sceneOf(getRootCanvas()).monitor;

				if (ctrl.target.active)
				{
					Action.showMonitor(false, ctrl);
				}
				return;
			}

			case 16 :
				postInfo(Action.current().data.info, activeGame);
				return;

			case 17 :
			{
				GameEvent event = activeGame;
				int cardNum = event.current;
				final Card card = event.cards[cardNum];
				final short maxEnemyHealth = Action.maxEnemyHealth(event);
				// Resets the current card's health to the maximum that Action reports for the
				// event.
				card.health = maxEnemyHealth;
				return;
			}

			case 21 :
				Action.execute(node);
				return;

			case 23 :
				clearSlot(20);
				clearSlot(19);
				return;

			case 24 :
			{
				clearSlot(5);
				clearSlot(6);

				Board board = Action.sceneOf(
						getRootCanvas()).board;
				// An open board is hidden. Both fields are then assigned null whatever the
				// board's state.
				if (Action.isOpen(board))
				{
					Action.showBoard(false, board);
				}
				Action.setSprite(
						null,
						board.primary);
				Action.setSprite(
						null,
						board.secondary);
				return;
			}

			case 26 :
			{
				GameEvent gameEvent = activeGame;
				int cardNum = gameEvent.current;
				Card cardData = gameEvent.cards[cardNum];

				FightData fight = Action.fightOf(Action
						.sceneOf(getRootCanvas()));
				Board board = Action.board();

				drawHud(cardData, fight);
				Action.prepare(cardData, fight);
				Action.reset();
				clearSlot(17);
				clearSlot(16);
				Picture picture = board.picture;
				Icon icon = board.icon;
				Action.attachItem(
						picture, icon);
				// The icon is sized to 3*64+1 = 193 by 4.
				setSize((short) (3 * 64 + 1),
						(short) 4, icon);
				return;
			}

			case 28 :
			{
				Group group = Action.sceneOf(getRootCanvas()).group;
				GameEvent gameEvent = activeGame;
				// Phase 1 closes the final round and any other phase closes a normal round; the
				// painter is selected in both cases.
				if (gameEvent.phase != 1)
				{
					closeRound(gameEvent);
				}
				else
				{
					closeFinalRound(gameEvent);
				}
				// The closed round's result fills the panel.
				layoutBlock(node);
				Action.select(true, createPainter(
						1, group));
				return;
			}

			default :
				return;
		}
	}

	public static void fitLine(TextCell line)
	{
		// A single-line cell gets one line whose width is measured over its length, after trailing
		// characters are trimmed unless keepTrailing is set. Null text sets length to 0 and leaves
		// widths alone.
		if (!line.multiline)
		{
			line.lineCount = 1;
			TextBuffer text = line.text;
			int maxLen;
			maxLen = line.length;
			if (text != null)
			{
				if (line.font != null)
				{
					if (!line.keepTrailing)
					{
						// drop trailing characters 32 and 29
						while (maxLen > 0
								&& (text.chars[maxLen - 1] == 32 || text.chars[maxLen - 1] == 29))
						{
							maxLen--;
						}
						line.length = maxLen;

					}

					int w;
					w = Action.measure(text, 0, maxLen, true, line.font);

					line.widths = new short[1];
					line.widths[0] = (short) w;

				}

			}
			else if (text == null)
			{
				line.length = 0;
				return;
			}
		}
		else
		{
			final short maxToShow;
			maxToShow = line.maxWidth;

			final Font font = line.font;
			// A multiline cell with no width limit or no font is left unchanged.
			if (maxToShow == 0 || font == null)
			{
				return;
			}

			// alignedMargins holds three ints per line: ints[u*3+1] is the line start, getLineEnd
			// gives the end recorded by setLineEnd, and ints[u*3+2] is the width.
			final TextBuffer alignedMargins = new TextBuffer(192, 192, 4);
			TextBuffer text = line.text;
			short c = 1;
			// action ranks the best break point found on the current line: 4 none yet, 3 after a
			// 0x20-flagged char, 2 between a 4-flagged char and a 2-flagged one, 1 after an
			// 8-flagged char, and 0 a forced break. A break of a given kind is only taken while
			// action is at least its rank, so lower ranks win.
			int action = 4;
			short last_c = -1;
			int cx = 0;
			int breakWidth = 0;
			boolean crlf = false;
			short trim = 0;

			ensureSize(alignedMargins, 2);
			Action.setLineStart(alignedMargins, 0, 0);
			short pos = 0;
			short first = text.chars[0];
			short c1 = first;
			int bit_mask = Action.charFlags(first);
			if (first == 0)
			{
				setLineEnd(alignedMargins, 0, 0);
				Action.setLineStart(alignedMargins, 1, 1);
				c = 2;
			}

			while (c1 != 0)
			{
				short ch = c1;
				int bitmask1 = bit_mask;
				short nextc = text.chars[pos + 1];
				c1 = nextc;
				bit_mask = Action.charFlags(nextc);

				boolean can_continue = true;
				int probe = cx + Action.charWidth(ch,
								(cx == 0), true, font);
				// A char that overflows cannot stay on the line. One that exactly fills it can
				// stay only if the next char carries flag 8.
				if (probe > maxToShow)
				{
					can_continue = false;
				}
				else if (probe == maxToShow)
				{
					can_continue = (bit_mask & 8) != 0;
				}

				cx += Action.charWidth(ch,
								(cx == 0), false, font);

				boolean new_word = false;
				if (ch == 13 && nextc == 10)
				{
					crlf = true;
				}
				else
				{
					if ((bitmask1 & 0x10) != 0)
					{
						// forced line feed, including a preceding carriage return
						short head_c = (short) (1 + (crlf ? 1 : 0));
						// Break chars that directly follow an earlier break point add to trim, so
						// a run of them is all dropped from the line end.
						if (action == 1 && last_c == pos - head_c)
						{
							trim += head_c;
						}
						else
						{
							trim = head_c;
						}
						action = 0;
						new_word = true;
					}
					else if ((action >= 1)
							&& (bitmask1 & 8) != 0)
					{
						// Char 173 only breaks when it fits and is not trimmed (head_c 0), so it
						// stays visible at the line end.
						if (ch != 173 || can_continue)
						{
							int head_c = 1;
							if (ch == 173)
							{
								head_c = 0;
							}
							if (action == 1
									&& last_c == pos - 1)
							{
								trim += head_c;
							}
							else
							{
								trim = (short) head_c;
							}
							action = 1;
							new_word = true;
						}
					}
					else if ((action >= 3) && (bitmask1 & 0x20) != 0)
					{
						action = 3;
						trim = 1;
						new_word = true;
					}

					if (can_continue)
					{
						if ((action >= 2)
								&& (bitmask1 & 4) != 0
								&& (bit_mask & 2) != 0)
						{
							action = 2;
							trim = 0;
							new_word = true;
						}

						// Reaching the terminating 0 forces a final break at this char.
						if ((action != 0) && (nextc == 0))
						{
							action = 0;
							if (!new_word)
							{
								trim = 0;
							}
							new_word = true;
						}
					}
					else if (action == 4)
					{
						// no break point yet: break before this character
						last_c = (short) (pos - 1);
						// The char does not fit and no break point exists, so the line is cut
						// before this char and its width is taken back out.
						breakWidth = cx - Action.charWidth(ch, (cx == 0), false, font);
					}

					if (new_word)
					{
						last_c = pos;
						breakWidth = cx;
					}

					if (action == 0 || !can_continue)
					{
						// close the current line at the last break point
						pos = last_c;
						// Steps last_c back over the trim chars and subtracts their widths, then
						// recomputes the last char's width in the end-of-line mode before the
						// width is stored.
						short back = text.chars[last_c];
						while (pos - trim < last_c)
						{
							breakWidth -= Action.charWidth(back, (breakWidth == 0), false, font);
							last_c--;
							if (last_c >= 0)
							{
								back = text.chars[last_c];
							}
						}
						if (last_c > getLineEnd(
								alignedMargins, c - 1))
						{
							int width = breakWidth - Action.charWidth(back, (breakWidth == 0), false, font);
							breakWidth = width + Action.charWidth(back, (width == 0), true, font);
						}
						ensureSize(alignedMargins, c + 1);
						alignedMargins.values[((c - 1) * 3) + 2] = breakWidth;

						setLineEnd(alignedMargins, c - 1,
								last_c);
						Action.setLineStart(alignedMargins, c,
								pos + 1);

						// The next line starts right after the break. The scan restarts from the
						// char at pos+1 with the width, crlf, action and trim reset.
						c++;
						bit_mask = Action.charFlags(c1 = text.chars[pos + 1]);

						last_c = -1;
						cx = 0;
						crlf = false;
						action = 4;
						trim = 0;
					}
				}
				pos++;
			}
			ensureSize(alignedMargins, c + 1);
			Action.setLineStart(alignedMargins, c,
					pos);
			setLineEnd(alignedMargins, c, -1);

			int topI;
			topI = c - 1;
			final int[] SD = new int[topI + 1];

			// pack each line as start << 16 | end
			for (int u = 0; u <= topI; u++)
			{
				SD[u] = SD[u] & ~0xffff
						| (short) getLineEnd(alignedMargins, u);

				SD[u] = SD[u] & 0xffff
						| alignedMargins.values[u * 3 + 1] << 16;
			}

			final short[] s = new short[topI];
			for (int u = 0; u < topI; u++)
			{
				s[u] = (short) alignedMargins.values[u * 3 + 2];
			}

			line.lineRanges = SD;
			line.widths = s;
			line.width = maxToShow;
			line.lineCount = (short) topI;

			// The label height is the line count times the line height minus metrics value 2. For
			// example, 3 lines of height 12 with value 2 give 34.
			layoutLabel(maxToShow,
					(short) ((topI * Action.lineHeight(line))
							- ((FontMetrics) line.font.metrics).values[2]), line);
		}
	}

	public static void renderSegment(
			Card data2, int color, int degree, int absAngle,
			int sign, View object)
	{
		final short line1 = data2.startRow;
		final int o1 = data2.startOffset;

		final short line2 = data2.endRow;
		final int o2 = data2.endOffset;

		final int gridWidth = object.getScale();

		// position along the segment in 16.16 fixed point
		final int theta = (int) (((long) (degree << 16) << 16) / (sign << 16));

		// wall is true only at the endpoints, where degree is 0 or equals sign.
		final boolean wall = !(degree != 0 && degree != sign);

		int terminal;
		// Past the midpoint the row shift uses the end offset, otherwise the start offset.
		if (2 * degree > sign)
		{
			terminal = o2;
		}
		else
		{
			terminal = o1;
		}

		// blend of both offsets plus a parabolic bulge scaled by absAngle
		final int rawangle = (int) ((long) (65536 - theta) * (int) (
						(long) (o1 << 16) * gridWidth >> 16) >> 16)
				+ (int) ((long) theta * (int) (
						(long) (o2 << 16) * gridWidth >> 16) >> 16)
				+ ((int) ((long) (-1 * absAngle << 16)
						* (int) ((long) theta * theta >> 16) >> 16)
						+ (int) ((long) (1 * absAngle << 16) * theta >> 16));

		// interpolate returns a packed int with the horizon in the high 16 bits and the height in
		// the low 16 bits.
		int l1 = object.interpolate(line1, line2, theta, 0);
		short horizon = (short) (l1 >> 16);
		short height = (short) (l1 & 0xffff);

		Action.place(horizon, height, height, object.nodes[color]);

		short bkgdHorizon = horizon;
		short bkgdHeight;
		final Segment item;

		// Off the endpoints the background is interpolated with rawangle; at an endpoint it stays
		// on the same horizon, lowered by offsetOf.
		if (!wall)
		{
			int l2 = object.interpolate(line1, line2, theta, rawangle);
			bkgdHorizon = (short) (l2 >> 16);
			bkgdHeight = (short) (l2 & 0xffff);
		}
		else
		{
			bkgdHeight = (short) (height - Action.offsetOf(rawangle, object));
		}

		item = object.segments[color];
		shiftRow(1 + terminal, item);
		// 2621440 is 40.0 in 16.16, so the last argument adds the integer part of rawangle*40 to
		// height. For example, rawangle 5.0 adds 200.
		Action.placeSegment(bkgdHorizon,
				bkgdHeight, height + ((int) ((long) rawangle * 2621440 >> 16) >> 16), item);
	}

	/**
	 * The number of actions a set of this kind holds.
	 */
	public static int actionCount(ActionSet set)
	{
		switch (set.kind)
		{
			case 0 :
				return 21;
			case 2 :
				return 20;
			default :
				return 0;
		}
	}

	public static RootCanvas getRootCanvas()
	{
		return GameCore.getRootCanvas();
	}

	public static Font getFont(int id)
	{
		return cache.fonts[id];
	}

	public static TextCell getCell(Layout layout, int id)
	{
		return (TextCell) layout.elements[id];
	}

	public static Widget getList(Layout layout, int id)
	{
		return (Widget) layout.elements[id];
	}

	public static TextBuffer getArray(Layout layout, int id)
	{
		return (TextBuffer) layout.elements[id];
	}

	public static Card getMainCard()
	{
		return activeGame.cards[0];
	}

	public static Card getCurrentCard()
	{
		return activeGame.cards[activeGame.current];
	}

	/**
	 * A card is played until its health runs out.
	 */
	public static boolean isNotFinished(Card card)
	{
		return card.health > 0;
	}

	public static boolean isScored(Card card)
	{
		return card.scored;
	}

	/**
	 * True while a card other than the current one is still unscored, so another round follows.
	 */
	public static boolean countUnmatched(GameEvent event)
	{
		int count = 0;
		for (int i = 0; i < event.cards.length; i++)
		{
			if (i != event.current && !event.cards[i].scored)
			{
				count++;
			}
		}
		return count > 0;
	}

	public static boolean isFlagSet(GameEvent event)
	{
		return (event.flags & GameEvent.FINISHED) != 0;
	}

	/**
	 * Scores the current card and moves to the next; the round on the last card is the final one
	 * (phase 1).
	 */
	public static void closeRound(GameEvent event)
	{
		event.cards[event.current].scored = true;
		Action.advance(event);
		if (event.current == event.cards.length - 1)
		{
			event.phase = 1;
		}
	}

	public static void closeFinalRound(GameEvent event)
	{
		event.cards[event.current].scored = true;
		event.flags |= GameEvent.FINISHED;
	}

	/**
	 * Converts each char to a short and appends the 0 terminator.
	 */
	public static TextBuffer toShortString(String s)
	{
		return GameCore.toShortString(s);
	}

	public static void appendArray(TextBuffer source, TextBuffer text)
	{
		Action.insert(text, GameCore.lengthOfZeroTerminated(text.chars), source);
	}

	public static void appendStat(TextBuffer text, int value)
	{
		appendArray(new TextBuffer(value, 2), text);
	}

	public static TextBuffer addLength(TextBuffer text, Fighter fighter)
	{
		appendStat(text, fighter.length);
		return text;
	}

	/**
	 * The session's info text becomes the event's message, which later opcodes append to.
	 */
	public static void postInfo(TextBuffer info, GameEvent event)
	{
		event.message = info;
	}

	public static void showMessage(TextBuffer text, Panel screen)
	{
		Action.setText(text, screen.messageCell);
	}

	/**
	 * Ensures room for lines entries of three ints, growing by the buffer's growBy at least.
	 */
	public static void ensureSize(TextBuffer lines, int count)
	{
		int needed = count * 3;
		if (lines.values.length < needed)
		{
			int[] ints = new int[Math.max(needed, lines.values.length + lines.growBy)];
			System.arraycopy(lines.values, 0, ints, 0, lines.values.length);
			lines.values = ints;
		}
	}

	public static int getLineEnd(TextBuffer lines, int line)
	{
		return lines.values[line * 3];
	}

	public static void setLineEnd(TextBuffer lines, int line, int end)
	{
		lines.values[line * 3] = end;
	}

	public static void layoutLabel(short width, short height, TextCell cell)
	{
		cell.width = width;
		cell.height = height;
	}

	public static void setSize(short width, short height, Icon icon)
	{
		GameCore.setSize(width, height, icon);
	}

	public static void shiftRow(int rows, Segment segment)
	{
		segment.rowShift = rows;
	}

	/**
	 * Scales the first count colors by scale (16.16) and adds offset to each channel, clamped to
	 * 0..255; with grey the color is first turned to its grey level.
	 */
	public static void tint(int count, int scale, int offset, boolean grey, ColorSet set)
	{
		for (int i = 0; i < count && i < set.colors.length; i++)
		{
			int color = set.colors[i];
			int r = color >> 16 & 0xff;
			int g = color >> 8 & 0xff;
			int b = color & 0xff;
			if (grey)
			{
				r = g = b = (r * 77 + g * 150 + b * 29) >> 8;
			}
			int result = 0;
			int[] channels = {r, g, b};
			for (int c = 0; c < 3; c++)
			{
				int v = (int) ((long) channels[c] * scale >> 16) + offset;
				result = result << 8 | Math.max(0, Math.min(255, v));
			}
			set.colors[i] = result;
		}
	}

	/**
	 * The group's painter of this id, made on first use.
	 */
	public static View createPainter(int id, Group group)
	{
		if (group.painters[id] == null)
		{
			group.painters[id] = new View();
		}
		return group.painters[id];
	}

	/**
	 * Hides and deactivates control slot of the scene, and stops the channel that effect slot
	 * played and its actor (a question's timer, which would end a later state).
	 */
	public static void clearSlot(int slot)
	{
		Control control = Action.controls()[slot];
		control.active = false;
		control.visible = false;
		GameCore.effectSlots[slot].channel.enabled = false;
		if (GameCore.actorList[slot] != null)
		{
			GameCore.appContext.mainView.queue.dequeue(GameCore.actorList[slot].counter);
		}
	}

	/**
	 * Shows the card's health figures on the fight's HUD cells.
	 */
	public static void drawHud(Card card, FightData fight)
	{
		Action.setText(new TextBuffer(Action.healthOf(card.player), 2), fight.playerCell);
		Action.setText(new TextBuffer(card.health, 2), fight.enemyCell);
	}

	/**
	 * Writes the current card's stats into the control's cells: the opponent's when opponent is
	 * set, else the player's; highlight sets each cell's state to 1.
	 */
	public static void updateStats(boolean opponent, boolean highlight, Control control)
	{
		Card card = getCurrentCard();
		Fighter fighter = opponent ? card.opponent : card.player;
		for (int i = 0; i < control.cells.length; i++)
		{
			Action.setText(new TextBuffer(fighter.stats[i], 2), control.cells[i]);
			control.cells[i].state = (byte) (highlight ? 1 : 0);
		}
	}

	public static void applyStyle(Element element, Style style)
	{
		element.style = style;
	}
}

