package com.valmenia.lover.google.caapp.admob;

import com.valmenia.lover.google.caapp.ConstantPool;
import com.valmenia.lover.google.caapp.StringPool;
import com.valmenia.lover.google.caapp.TextCodec;

public class Colors {

  // State machine whose transitions depend on shared static counters.
  public Colors() {

    // Stays null until state 1754413 runs, so the print in 1755584 shows "null" if that state
    // comes first.
    Long value = null;
    int state = ArrayCodec.nextState("\u06e2\u06e1\u06e1");
    while (true) {
      switch (state) {
        case 1748709: {
          return;
        }
        case 1749634: {
          if (ResourceKeys.advance() <= 0) {
            if (TextCodec.mask <= 0) {
              StringPool.advance();
              state = ArrayCodec.nextState("\u06e8\u06e7\u06df");
            } else {
              state = (ConstantPool.offset | TextCodec.mask) + 1754486;
            }
            break;
          }
          // falls through
        }
        case 1746973: {
          // + binds tighter than |, so this is salt | (seed + 8446).
          if ((ResourceKeys.salt | StringPool.seed + 8446) >= 0) {
            state = ResourceKeys.nextState("\u06e0\u06e1\u06e4");
          } else {
            state = ConstantPool.nextState("\u06e1\u06e2\u06e6");
          }
          break;
        }
        case 1749637: {
          if (ResourceKeys.salt - StringPool.seed / -8948 >= 0) {
            StringPool.advance();
            state = ConstantPool.nextState("\u06e2\u06e4\u06e2");
          } else {
            state = ConstantPool.nextState("\u06e2\u06e1\u06e1");
          }
          break;
        }
        case 1754413: {
          // Long.decode also accepts a sign and the "0x", "#" and leading-zero radix prefixes, and
          // throws NumberFormatException on anything else.
          value = Long.decode(StringPool.decodeText("bUp9vo3JgNb1EEdr6N61TczGf5ET"));
          state = ArrayCodec.nextState("\u06e8\u06e7\u06df");
          break;
        }
        case 1755584: {
          System.out.println(value);
          if ((TextCodec.mask | ConstantPool.offset / -6619) <= 0) {
          }
          state = ArrayCodec.nextState("\u06e1\u06e2\u06e6");
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * The second arguments 0, 7, 14, 23 … 167 match the row breaks of colorData, with 7 or 9 values
   * per row and 176 in all, so adding or removing values there moves every later entry.
   */
  public static String getButtonBgBottomColor() {
    // The third argument is a shared static XORed with a constant, so its value depends on that
    // counter at call time; the state machines change these counters, so call order can change
    // what is passed.
    return ResourceKeys.decodeString(loadColorTable(), 0, ConstantPool.offset ^ 0xfffffd81, 2626);
  }

  public static String getButtonBgTopColor() {
    return StringPool.decodeString(loadColorTable(), 7, ConstantPool.offset ^ 0xfffffd81, 2937);
  }

  public static String getButtonTextColor() {
    return ResourceKeys.decodeString(loadColorTable(), 14, ArrayCodec.counter ^ 0x1bd, 821);
  }

  public static String getDialogBgBottomColor() {
    return ResourceKeys.decodeString(loadColorTable(), 23, ConstantPool.offset ^ 0xfffffd81, 2717);
  }

  public static String getDialogBgTopColor() {
    return TextCodec.decodeString(loadColorTable(), 30, ConstantPool.offset ^ 0xfffffd81, 1612);
  }

  public static String getIconStrokeColor() {
    return ResourceKeys.decodeString(loadColorTable(), 37, StringPool.seed ^ 0x2d5, 1550);
  }

  public static String getMessageBgBottomColor() {
    return ArrayCodec.decodeString(loadColorTable(), 44, ConstantPool.offset ^ 0xfffffd81, 3001);
  }

  public static String getMessageBgTopColor() {
    return TextCodec.decodeString(loadColorTable(), 51, ResourceKeys.salt ^ 0xfffffffb, 2195);
  }

  public static String getMessageTextColor() {
    return TextCodec.decodeString(loadColorTable(), 58, StringPool.seed ^ 0x2db, 1742);
  }

  public static String getSeparatorColor() {
    return TextCodec.decodeString(loadColorTable(), 67, ArrayCodec.counter ^ 0x1b3, 2936);
  }

  public static String getStrokeColor() {
    return ResourceKeys.decodeString(loadColorTable(), 74, ConstantPool.offset ^ 0xfffffd81, 3084);
  }

  public static String getSubtitleTextColor() {
    return StringPool.decodeString(loadColorTable(), 81, ConstantPool.offset ^ 0xfffffd8f, 933);
  }

  public static String getSwitchBgColor() {
    return StringPool.decodeString(loadColorTable(), 90, ConstantPool.offset ^ 0xfffffd8f, 3028);
  }

  public static String getSwitchCheckedThumbColor() {
    return StringPool.decodeString(loadColorTable(), 99, ArrayCodec.counter ^ 0x1bd, 3005);
  }

  public static String getSwitchCheckedTrackColor() {
    return ArrayCodec.decodeString(loadColorTable(), 108, ResourceKeys.salt ^ 0xfffffff5, 2354);
  }

  public static String getSwitchTextColor() {
    return TextCodec.decodeString(loadColorTable(), 117, TextCodec.mask ^ 0x3be, 2019);
  }

  public static String getSwitchThumbColor() {
    return StringPool.decodeString(loadColorTable(), 126, TextCodec.mask ^ 0x3be, 1354);
  }

  public static String getSwitchTrackColor() {
    return StringPool.decodeString(loadColorTable(), 135, TextCodec.mask ^ 0x3be, 669);
  }

  public static String getTitleBgLeftColor() {
    return StringPool.decodeString(loadColorTable(), 144, StringPool.seed ^ 0x2d5, 2544);
  }

  public static String getTitleBgRightColor() {
    return ResourceKeys.decodeString(loadColorTable(), 151, StringPool.seed ^ 0x2d5, 2262);
  }

  public static String getTitleBoxBgColor() {
    return ArrayCodec.decodeString(loadColorTable(), 158, TextCodec.mask ^ 0x3be, 907);
  }

  public static String getTitleTextColor() {
    return StringPool.decodeString(loadColorTable(), 167, ResourceKeys.salt ^ 0xfffffff5, 1359);
  }

  /**
   * Returns only from state 1746749. If 56297 runs after 1749701, result is the colorData array
   * itself, not a copy, and writes through it change every later lookup. If 1755560 runs
   * afterwards, the return is null.
   */
  public static short[] loadColorTable() {

    int state = ArrayCodec.nextState("\u06e4\u06e1");
    short[] table = null;
    short[] result = null;
    while (true) {
      switch (state) {
        case 1749701: {
          table = colorData;
          // Parsed as salt ^ (salt + 8880).
          if ((ResourceKeys.salt ^ ResourceKeys.salt + 8880) >= 0) {
            state = ArrayCodec.nextState("\u06e1\u06e4\u06e5");
          } else {
            // Throws ArithmeticException when ResourceKeys.salt is 0.
            state = StringPool.seed / ResourceKeys.salt + 56477;
          }
          break;
        }
        case 1746848: {
          if (StringPool.seed <= 0) {
            state = StringPool.nextState("\u06e8\u06e6\u06e6");
          } else {
            state = TextCodec.nextState("\u06e0\u06e4\u06e5");
          }
          break;
        }
        case 56445: {
          // advance() runs on every visit to this state, not only when its result is used.
          int p = ResourceKeys.advance();
          if (p > 0) {
            if (TextCodec.mask <= 0) {
            }
            state = StringPool.nextState("\u06e2\u06e3\u06e6");
          } else {
            state = StringPool.nextState("\u06e4\u06e7\u06df");
          }
          break;
        }
        case 1750717: {
          state = StringPool.nextState("\u06e4\u06e7\u06df");
          break;
        }
        case 56297: {
          // Java's % takes the sign of the dividend, so the negative divisor does not matter; with
          // seed 29, pp = 29 + 29 = 58.
          int pp = StringPool.seed % -2374 + StringPool.seed;
          if (pp <= 0) {
            // Writes a shared static that other classes branch on, so later transitions anywhere
            // can change.
            TextCodec.mask = 99;
            state = TextCodec.nextState("\u06df\u06e1\u06df");
          } else {
            state = ResourceKeys.nextState("\u06df\u06e1\u06df");
          }
          result = table;
          break;
        }
        case 1748770: {
          if (StringPool.seed * (ConstantPool.offset ^ 0xc12) >= 0) {
            // Same as the mask write: every later branch that reads seed sees 29.
            StringPool.seed = 29;
            state = StringPool.nextState("\u06df\u06e4\u06e4");
          } else {
            // + binds tighter than ^, so this is (mask + mask) ^ 0xdb13.
            state = TextCodec.mask + TextCodec.mask ^ 0xdb13;
          }
          break;
        }
        case 1755560: {
          int pr = TextCodec.probe();
          if (pr >= 0) {
            result = null;
            // probe() runs twice on this branch; any side effect it has happens twice.
            TextCodec.probe();
            state = ResourceKeys.nextState("\u06e6\u06e4\u06e5");
          } else {
            result = null;
            state = StringPool.nextState("\u06df\u06e4\u06e5");
          }
          break;
        }
        case 1751740: {
          if ((StringPool.seed ^ ResourceKeys.salt / 7494) <= 0) {
            // Resets the shared counter that several getters XOR into their third argument.
            ArrayCodec.counter = 46;
            state = ArrayCodec.nextState("\u06e4\u06e1");
          } else {
            state = StringPool.nextState("\u06e8\u06e6\u06e6");
          }
          break;
        }
        case 1753575:
        case 1747809: {
          if ((TextCodec.mask ^ ConstantPool.offset / -2402) <= 0) {
            state = StringPool.nextState("\u06e4\u06df\u06e6");
          } else {
            state = (ConstantPool.offset | TextCodec.mask) + 1746822;
          }
          break;
        }
        case 1746749: {
          return result;
        }
      }
    }
  }

  private static final short[] colorData = new short[]{
      (short) 2657, (short) 2672, (short) 2675, (short) 2561, (short) 2560, (short) 2564, (short) 2673,
      (short) 2906, (short) 2891, (short) 2888, (short) 2880, (short) 2895, (short) 2879, (short) 2890,
      (short) 790, (short) 851, (short) 851, (short) 851, (short) 851, (short) 851, (short) 851, (short) 851, (short) 851,
      (short) 2750, (short) 2735, (short) 2732, (short) 2782, (short) 2783, (short) 2779, (short) 2734,
      (short) 1647, (short) 1662, (short) 1661, (short) 1653, (short) 1658, (short) 1546, (short) 1663,
      (short) 1581, (short) 1610, (short) 1610, (short) 1610, (short) 1610, (short) 1610, (short) 1610,
      (short) 2970, (short) 2955, (short) 2952, (short) 3066, (short) 3067, (short) 3071, (short) 2954,
      (short) 2224, (short) 2209, (short) 2210, (short) 2218, (short) 2213, (short) 2261, (short) 2208,
      (short) 1773, (short) 1704, (short) 1704, (short) 1704, (short) 1707, (short) 1704, (short) 1707, (short) 1704, (short) 1707,
      (short) 2907, (short) 2876, (short) 2876, (short) 2876, (short) 2876, (short) 2876, (short) 2876,
      (short) 3119, (short) 3144, (short) 3144, (short) 3144, (short) 3144, (short) 3144, (short) 3144,
      (short) 902, (short) 963, (short) 963, (short) 960, (short) 967, (short) 960, (short) 967, (short) 960, (short) 967,
      (short) 3063, (short) 3047, (short) 3040, (short) 3044, (short) 3044, (short) 3044, (short) 3044, (short) 3044, (short) 3044,
      (short) 2974, (short) 3035, (short) 3035, (short) 3035, (short) 3035, (short) 3035, (short) 3035, (short) 3035, (short) 3035,
      (short) 2321, (short) 2388, (short) 2388, (short) 2304, (short) 2307, (short) 2315, (short) 2308, (short) 2388, (short) 2305,
      (short) 1984, (short) 1925, (short) 1925, (short) 1927, (short) 1920, (short) 1926, (short) 2007, (short) 1925, (short) 2003,
      (short) 1385, (short) 1324, (short) 1324, (short) 1327, (short) 1327, (short) 1327, (short) 1327, (short) 1327, (short) 1327,
      (short) 702, (short) 763, (short) 763, (short) 766, (short) 766, (short) 766, (short) 766, (short) 766, (short) 766,
      (short) 2515, (short) 2498, (short) 2497, (short) 2505, (short) 2502, (short) 2486, (short) 2499,
      (short) 2293, (short) 2192, (short) 2192, (short) 2279, (short) 2199, (short) 2278, (short) 2278,
      (short) 936, (short) 954, (short) 957, (short) 955, (short) 955, (short) 955, (short) 955, (short) 955, (short) 955,
      (short) 1388, (short) 1321, (short) 1321, (short) 1321, (short) 1321, (short) 1321, (short) 1321, (short) 1321, (short) 1321
  };
}
