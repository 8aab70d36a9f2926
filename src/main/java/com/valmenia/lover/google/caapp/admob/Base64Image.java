package com.valmenia.lover.google.caapp.admob;

import com.valmenia.lover.google.caapp.ConstantPool;
import com.valmenia.lover.google.caapp.StringPool;
import com.valmenia.lover.google.caapp.TextCodec;

public class Base64Image {

  public static String getBase64Image() {
    return ArrayCodec.encodeImage();
  }

  // State machine whose transitions depend on shared static counters.
  public Base64Image() {

    int value = 0;
    int state = StringPool.nextState("\u06e5\u06e2\u06e0");
    // The loop ends only at state 1747711, and every pass can read or change the shared static
    // counters, so constructing this object changes state that the other classes read.
    while (true) {
      switch (state) {
        case 1748765: {
          // Integer.parseInt throws NumberFormatException unless the decoded text is a plain
          // decimal int.
          value = Integer.parseInt(ResourceKeys.decodeText("ZX0NOyra"));
          // % binds tighter than ^, so this is salt ^ (counter % 6202).
          if ((ResourceKeys.salt ^ ArrayCodec.counter % 6202) >= 0) {
            ArrayCodec.advance();
            state = ArrayCodec.nextState("\u06e4\u06e0\u06e0");
          } else {
            state = ArrayCodec.counter ^ (TextCodec.mask ^ 0x1ac020);
          }
          break;
        }
        case 1752547: {
          int size = ConstantPool.size();
          if (size <= 0) {
            if ((ArrayCodec.counter | ResourceKeys.salt % -8499) >= 0) {
              ResourceKeys.advance();
              state = StringPool.nextState("\u06e4\u06e0\u06df");
            } else {
              state = ArrayCodec.nextState("\u06e1\u06e4\u06e0");
            }
            break;
          }
          // falls through
        }
        case 1751523: {
          if (TextCodec.mask <= 0) {
            ResourceKeys.salt = 35;
            state = ResourceKeys.nextState("\u06e1\u06e1\u06e6");
          } else {
            state = ResourceKeys.nextState("\u06e0\u06e1\u06e0");
          }
          break;
        }
        case 1753635: {
          // Prints 0 if this state is reached before 1748765 has assigned value.
          System.out.println(value);
          if (StringPool.seed * (StringPool.seed - 3171) >= 0) {
            ResourceKeys.advance();
            state = TextCodec.nextState("\u06e5\u06e2\u06e0");
          } else {
            state = StringPool.seed + StringPool.seed + 1746267;
          }
          break;
        }
        case 1751524: {
          state = ArrayCodec.nextState("\u06e5\u06e2\u06e0");
          break;
        }
        case 1747711: {
          return;
        }
        default: {
          break;
        }
      }
    }
  }
}
