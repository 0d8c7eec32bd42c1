/*
 * Maps colour names and hex strings to packed ARGB ints for use with android.graphics.Color. A
 * static block fills one shared, lower-cased name table from the named constants through addToMap.
 * getColorValue looks a string up in that table first and, failing that, parses it as six or eight
 * hex digits with an optional leading '#'. getComplimentColor works on any packed colour,
 * inverting the red, green and blue channels while keeping alpha. The only state is the static
 * map, filled once when the class is initialised.
 */
package com.bririlin.appstudio.util;

import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class ColorUtils {
  private static final String TAG = "ColorUtils";
  
  /**
   * Each constant is packed as 0xAARRGGBB with an alpha byte of FF, so every colour here is fully
   * opaque. Because the top bit is set, each value is a negative int: Black, 0xFF000000, is
   * -16777216.
   */
  public static final int Aqua = 0xFF00FFFF;
  public static final int Black = 0xFF000000;
  public static final int Blue = 0xFF0000FF;
  public static final int Fuchsia = 0xFFFF00FF;
  public static final int Gray = 0xFF808080;
  /**
   * Grey holds the same value as Gray, and the same pairing recurs below (DarkGray/DarkGrey,
   * DimGray/DimGrey and so on); the static block registers both spellings so either name resolves.
   */
  public static final int Grey = 0xFF808080;
  public static final int Green = 0xFF008000;
  public static final int Lime = 0xFF00FF00;
  public static final int Maroon = 0xFF800000;
  public static final int Navy = 0xFF000080;
  public static final int Olive = 0xFF808000;
  public static final int Purple = 0xFF800080;
  public static final int Red = 0xFFFF0000;
  public static final int Silver = 0xFFC0C0C0;
  public static final int Teal = 0xFF008080;
  public static final int White = 0xFFFFFFFF;
  public static final int Yellow = 0xFFFFFF00;


  public static final int AliceBlue = 0xFFF0F8FF;
  public static final int AntiqueWhite = 0xFFFAEBD7;
  public static final int Aquamarine = 0xFF7FFFD4;
  public static final int Azure = 0xFFF0FFFF;
  public static final int Beige = 0xFFF5F5DC;
  public static final int Bisque = 0xFFFFE4C4;
  public static final int BlanchedAlmond = 0xFFFFEBCD;
  public static final int BlueViolet = 0xFF8A2BE2;
  public static final int Brown = 0xFFA52A2A;
  public static final int BurlyWood = 0xFFDEB887;
  public static final int CadetBlue = 0xFF5F9EA0;
  public static final int Chartreuse = 0xFF7FFF00;
  public static final int Chocolate = 0xFFD2691E;
  public static final int Coral = 0xFFFF7F50;
  public static final int CornflowerBlue = 0xFF6495ED;
  public static final int Cornsilk = 0xFFFFF8DC;
  public static final int Crimson = 0xFFDC143C;
  /**
   * Cyan has the same value as Aqua, and Magenta further down matches Fuchsia, so two different
   * names can resolve to one int.
   */
  public static final int Cyan = 0xFF00FFFF;
  public static final int DarkBlue = 0xFF00008B;
  public static final int DarkCyan = 0xFF008B8B;
  public static final int DarkGoldenRod = 0xFFB8860B;
  public static final int DarkGray = 0xFFA9A9A9;
  public static final int DarkGrey = 0xFFA9A9A9;
  
  public static final int DarkGreen = 0xFF006400;
  public static final int DarkKhaki = 0xFFBDB76B;
  
  public static final int DarkMagenta = 0xFF8B008B;
  public static final int DarkOliveGreen = 0xFF556B2F;
  
  public static final int DarkOrchid = 0xFF9932CC;
  public static final int DarkRed = 0xFF8B0000;
  public static final int DarkSalmon = 0xFFE9967A;
  public static final int DarkSeaGreen = 0xFF8FBC8F;
  public static final int DarkSlateBlue = 0xFF483D8B;
  public static final int DarkSlateGray = 0xFF2F4F4F;
  public static final int DarkSlateGrey = 0xFF2F4F4F;
  
  
  public static final int DarkTurquoise = 0xFF00CED1;
  
  public static final int DarkViolet = 0xFF9400D3;
  
  /**
   * The lower-case 'o' does not affect lookups, because map keys are lower-cased: 'DarkOrange' and
   * 'Darkorange' both become 'darkorange'.
   */
  public static final int Darkorange = 0xFFFF8C00;
  
  public static final int DeepPink = 0xFFFF1493;
  public static final int DeepSkyBlue = 0xFF00BFFF;
  
  public static final int DimGray = 0xFF696969;
  public static final int DimGrey = 0xFF696969;
  
  
  public static final int DodgerBlue = 0xFF1E90FF;
  public static final int FireBrick = 0xFFB22222;
  public static final int FloralWhite = 0xFFFFFAF0;
  public static final int ForestGreen = 0xFF228B22;
  
  public static final int Gainsboro = 0xFFDCDCDC;
  
  
  public static final int GhostWhite = 0xFFF8F8FF;
  public static final int Gold = 0xFFFFD700;
  public static final int GoldenRod = 0xFFDAA520;
  
  public static final int GreenYellow = 0xFFADFF2F;
  public static final int HoneyDew = 0xFFF0FFF0;
  public static final int HotPink = 0xFFFF69B4;
  public static final int IndianRed = 0xFFCD5C5C;
  public static final int Indigo = 0xFF4B0082;
  
  
  public static final int Ivory = 0xFFFFFFF0;
  
  public static final int Khaki = 0xFFF0E68C;
  
  public static final int Lavender = 0xFFE6E6FA;
  public static final int LavenderBlush = 0xFFFFF0F5;
  public static final int LawnGreen = 0xFF7CFC00;
  public static final int LemonChiffon = 0xFFFFFACD;
  public static final int LightBlue = 0xFFADD8E6;
  public static final int LightCoral = 0xFFF08080;
  public static final int LightCyan = 0xFFE0FFFF;
  public static final int LightGoldenRodYellow = 0xFFFAFAD2;
  
  public static final int LightGray = 0xFFD3D3D3;
  public static final int LightGrey = 0xFFD3D3D3;
  
  public static final int LightGreen = 0xFF90EE90;
  public static final int LightPink = 0xFFFFB6C1;
  public static final int LightSalmon = 0xFFFFA07A;
  public static final int LightSeaGreen = 0xFF20B2AA;
  public static final int LightSkyBlue = 0xFF87CEFA;
    
  
  public static final int LightSlateGray = 0xFF778899;
  public static final int LightSlateGrey = 0xFF778899;
  
  
  public static final int LightSteelBlue = 0xFFB0C4DE;
  public static final int LightYellow = 0xFFFFFFE0;
  
  public static final int LimeGreen = 0xFF32CD32;
  public static final int Linen = 0xFFFAF0E6;
  
  public static final int Magenta = 0xFFFF00FF;
  
  public static final int MediumAquaMarine = 0xFF66CDAA;
  
  
  public static final int MediumBlue = 0xFF0000CD;
  public static final int MediumOrchid = 0xFFBA55D3;
  public static final int MediumPurple = 0xFF9370D8;
  
  
  public static final int MediumSeaGreen = 0xFF3CB371;
  public static final int MediumSlateBlue = 0xFF7B68EE;
  public static final int MediumSpringGreen = 0xFF00FA9A;
  public static final int MediumTurquoise = 0xFF48D1CC;
  public static final int MediumVioletRed = 0xFFC71585;
  public static final int MidnightBlue = 0xFF191970;
  public static final int MintCream = 0xFFF5FFFA;
  public static final int MistyRose = 0xFFFFE4E1;
  public static final int Moccasin = 0xFFFFE4B5;
  public static final int NavajoWhite = 0xFFFFDEAD;
  
  
  public static final int OldLace = 0xFFFDF5E6;
  public static final int OliveDrab = 0xFF6B8E23;
  
  public static final int Orange = 0xFFFFA500;
  public static final int OrangeRed = 0xFFFF4500;
  public static final int Orchid = 0xFFDA70D6;
  public static final int PaleGoldenRod = 0xFFEEE8AA;
  public static final int PaleGreen = 0xFF98FB98;
  public static final int PaleTurquoise = 0xFFAFEEEE;
  public static final int PaleVioletRed = 0xFFD87093;
  public static final int PapayaWhip = 0xFFFFEFD5;
  public static final int PeachPuff = 0xFFFFDAB9;
  public static final int Peru = 0xFFCD853F;
  public static final int Pink = 0xFFFFC0CB;
  public static final int Plum = 0xFFDDA0DD;
  public static final int PowderBlue = 0xFFB0E0E6;
  
  public static final int RosyBrown = 0xFFBC8F8F;
  public static final int RoyalBlue = 0xFF4169E1;
  public static final int SaddleBrown = 0xFF8B4513;
  public static final int Salmon = 0xFFFA8072;
  public static final int SandyBrown = 0xFFF4A460;
  public static final int SeaGreen = 0xFF2E8B57;
  public static final int SeaShell = 0xFFFFF5EE;
  public static final int Sienna = 0xFFA0522D;
  
  public static final int SkyBlue = 0xFF87CEEB;
  public static final int SlateBlue = 0xFF6A5ACD;
  
  public static final int SlateGray = 0xFF708090;
  public static final int SlateGrey = 0xFF708090;
  
  public static final int Snow = 0xFFFFFAFA;
  public static final int SpringGreen = 0xFF00FF7F;
  public static final int SteelBlue = 0xFF4682B4;
  public static final int Tan = 0xFFD2B48C;
  
  public static final int Thistle = 0xFFD8BFD8;
  public static final int Tomato = 0xFFFF6347;
  public static final int Turquoise = 0xFF40E0D0;
  public static final int Violet = 0xFFEE82EE;
  public static final int Wheat = 0xFFF5DEB3;
  public static final int WhiteSmoke = 0xFFF5F5F5;
  public static final int YellowGreen = 0xFF9ACD32;

  /**
   * Lookup table from lower-cased colour name to ARGB value. Static initialisers run in textual
   * order, so this field must stay above the static block. Placed below it, the map would still be
   * null when addToMap runs, and class loading would fail with a NullPointerException. The map is
   * public and mutable, so entries that other code puts in are also seen by getColorValue.
   */
  public static HashMap<String, Integer> colorsMap = new HashMap<String, Integer>();

  static {
    // Every name goes through addToMap, so each key is stored lower-cased. A name registered twice
    // would overwrite the earlier entry, since HashMap.put replaces the value for an existing key.
    addToMap("AliceBlue", AliceBlue);
    addToMap("AntiqueWhite", AntiqueWhite);
    addToMap("Aqua", Aqua);
    addToMap("Aquamarine", Aquamarine);
    addToMap("Azure", Azure);
    addToMap("Beige", Beige);
    addToMap("Bisque", Bisque);
    addToMap("Black", Black);
    addToMap("BlanchedAlmond", BlanchedAlmond);
    addToMap("Blue", Blue);
    addToMap("BlueViolet", BlueViolet);
    addToMap("Brown", Brown);
    addToMap("BurlyWood", BurlyWood);
    addToMap("CadetBlue", CadetBlue);
    addToMap("Chartreuse", Chartreuse);
    addToMap("Chocolate", Chocolate);
    addToMap("Coral", Coral);
    addToMap("CornflowerBlue", CornflowerBlue);
    addToMap("Cornsilk", Cornsilk);
    addToMap("Crimson", Crimson);
    addToMap("Cyan", Cyan);
    addToMap("DarkBlue", DarkBlue);
    addToMap("DarkCyan", DarkCyan);
    addToMap("DarkGoldenRod", DarkGoldenRod);  
    addToMap("DarkGray", DarkGray);
    addToMap("DarkGrey", DarkGrey);
    addToMap("DarkGreen", DarkGreen);
    addToMap("DarkKhaki", DarkKhaki);
    addToMap("DarkMagenta", DarkMagenta);
    addToMap("DarkOliveGreen", DarkOliveGreen);
    addToMap("Darkorange", Darkorange);
    addToMap("DarkOrchid", DarkOrchid);
    addToMap("DarkRed", DarkRed);
    addToMap("DarkSalmon", DarkSalmon);
    addToMap("DarkSeaGreen", DarkSeaGreen);
    addToMap("DarkSlateBlue", DarkSlateBlue);
    addToMap("DarkSlateGray", DarkSlateGray);
    addToMap("DarkSlateGrey", DarkSlateGrey);
    addToMap("DarkTurquoise", DarkTurquoise);
    addToMap("DarkViolet", DarkViolet);
    addToMap("DeepPink", DeepPink);
    addToMap("DeepSkyBlue", DeepSkyBlue);
    addToMap("DimGray", DimGray);
    addToMap("DimGrey", DimGrey);
    addToMap("DodgerBlue", DodgerBlue);
    addToMap("FireBrick", FireBrick);
    addToMap("FloralWhite", FloralWhite);
    addToMap("ForestGreen", ForestGreen);
    addToMap("Fuchsia", Fuchsia);
    addToMap("Gainsboro", Gainsboro);
    addToMap("GhostWhite", GhostWhite);
    addToMap("Gold", Gold);
    addToMap("GoldenRod", GoldenRod);
    // 'Gray' is stored with the Grey constant. The two ints are equal, so the stored value is the
    // same either way. The same holds for LightGray, LightSlateGray and SlateGray below.
    addToMap("Gray", Grey);
    addToMap("Grey", Grey);
    addToMap("Green", Green);
    addToMap("GreenYellow", GreenYellow);
    addToMap("HoneyDew", HoneyDew);
    addToMap("HotPink", HotPink);
    addToMap("IndianRed", IndianRed);
    addToMap("Indigo", Indigo);
    addToMap("Ivory", Ivory);
    addToMap("Khaki", Khaki);
    addToMap("Lavender", Lavender);
    addToMap("LavenderBlush", LavenderBlush);
    addToMap("LawnGreen", LawnGreen);
    addToMap("LemonChiffon", LemonChiffon);
    addToMap("LightBlue", LightBlue);
    addToMap("LightCoral", LightCoral);
    addToMap("LightCyan", LightCyan);
    addToMap("LightGoldenRodYellow", LightGoldenRodYellow);
    addToMap("LightGray", LightGrey);
    addToMap("LightGrey", LightGrey);
    addToMap("LightGreen", LightGreen);
    addToMap("LightPink", LightPink);
    addToMap("LightSalmon", LightSalmon);
    addToMap("LightSeaGreen", LightSeaGreen);
    addToMap("LightSkyBlue", LightSkyBlue);
    addToMap("LightSlateGray", LightSlateGrey);
    addToMap("LightSlateGrey", LightSlateGrey);
    addToMap("LightSteelBlue", LightSteelBlue);
    addToMap("LightYellow", LightYellow);
    addToMap("Lime", Lime);
    addToMap("LimeGreen", LimeGreen);
    addToMap("Linen", Linen);
    addToMap("Magenta", Magenta);
    addToMap("Maroon", Maroon);
    addToMap("MediumAquaMarine", MediumAquaMarine);
    addToMap("MediumBlue", MediumBlue);
    addToMap("MediumOrchid", MediumOrchid);
    addToMap("MediumPurple", MediumPurple);
    addToMap("MediumSeaGreen", MediumSeaGreen);
    addToMap("MediumSlateBlue", MediumSlateBlue);
    addToMap("MediumSpringGreen", MediumSpringGreen);
    addToMap("MediumTurquoise", MediumTurquoise);
    addToMap("MediumVioletRed", MediumVioletRed);
    addToMap("MidnightBlue", MidnightBlue);
    addToMap("MintCream", MintCream);
    addToMap("MistyRose", MistyRose);
    addToMap("Moccasin", Moccasin);
    addToMap("NavajoWhite", NavajoWhite);
    addToMap("Navy", Navy);
    addToMap("OldLace", OldLace);
    addToMap("Olive", Olive);
    addToMap("OliveDrab", OliveDrab);
    addToMap("Orange", Orange);
    addToMap("OrangeRed", OrangeRed);
    addToMap("Orchid", Orchid);
    addToMap("PaleGoldenRod", PaleGoldenRod);
    addToMap("PaleGreen", PaleGreen);
    addToMap("PaleTurquoise", PaleTurquoise);
    addToMap("PaleVioletRed", PaleVioletRed);
    addToMap("PapayaWhip", PapayaWhip);
    addToMap("PeachPuff", PeachPuff);
    addToMap("Peru", Peru);
    addToMap("Pink", Pink);
    addToMap("Plum", Plum);
    addToMap("PowderBlue", PowderBlue);
    addToMap("Purple", Purple);
    addToMap("Red", Red);
    addToMap("RosyBrown", RosyBrown);
    addToMap("RoyalBlue", RoyalBlue);
    addToMap("SaddleBrown", SaddleBrown);
    addToMap("Salmon", Salmon);
    addToMap("SandyBrown", SandyBrown);
    addToMap("SeaGreen", SeaGreen);
    addToMap("SeaShell", SeaShell);
    addToMap("Sienna", Sienna);
    addToMap("Silver", Silver);
    addToMap("SkyBlue", SkyBlue);
    addToMap("SlateBlue", SlateBlue);
    addToMap("SlateGray", SlateGrey);
    addToMap("SlateGrey", SlateGrey);
    addToMap("Snow", Snow);
    addToMap("SpringGreen", SpringGreen);
    addToMap("SteelBlue", SteelBlue);
    addToMap("Tan", Tan);
    addToMap("Teal", Teal);
    addToMap("Thistle", Thistle);
    addToMap("Tomato", Tomato);
    addToMap("Turquoise", Turquoise);
    addToMap("Violet", Violet);
    addToMap("Wheat", Wheat);
    addToMap("White", White);
    addToMap("WhiteSmoke", WhiteSmoke);
    addToMap("Yellow", Yellow);
    addToMap("YellowGreen", YellowGreen);

  }

  /**
   * Stores the value under the lower-cased name, so 'AliceBlue' becomes 'aliceblue'. A later call
   * with a name that differs only in case replaces the first entry rather than adding a second
   * one.
   */
  private static void addToMap(String name, Integer value) {
    // Keys are kept in lower case so lookups can ignore case. Every name here is ASCII, and this
    // Locale.US lowercasing matches the Locale.US lowercasing used in getColorValue.
    String key = name.toLowerCase(Locale.US);
    colorsMap.put(key, value);
  }

  /**
   * Returns the channel-wise inverse of a colour with its alpha unchanged. For a channel in
   * 0..255, ~x & 0xff equals 255 - x. Example: 0x80336699 has alpha 0x80, red 0x33, green 0x66 and
   * blue 0x99, which gives 0x80CC9966.
   */
  public static int getComplimentColor(int color) {
    int a = Color.alpha(color);
    int r = Color.red(color);
    int b = Color.blue(color);
    int g = Color.green(color);
    // The mask keeps only the low byte, since ~r alone would also set all the upper bits of the
    // int.
    return Color.argb(a, ~r & 0xff, ~g & 0xff, ~b & 0xff);
  }

  /**
   * Resolves a colour string to an ARGB int. It returns null when the string is neither a known
   * name nor a valid six- or eight-digit hex value. The name lookup ignores case and runs before
   * hex parsing, so 'RED' returns 0xFFFF0000. str must not be null, because toLowerCase is called
   * on it first.
   */
  public static Integer getColorValue(String str) {
    Integer ret = colorsMap.get(str.toLowerCase(Locale.US));
    if (ret != null) {
      Log.e(TAG, "Found in map: " + str);
    } else {
      // Only one leading '#' is removed: '##FF0000' leaves '#FF0000', which parseLong then
      // rejects.
      if (str.startsWith("#")) {
        str = str.substring(1);
      }
      try {
        // Parsing into a long lets eight digits with a high alpha byte, such as 'FF00FF00', fit
        // without overflow; parseInt would reject anything above 7FFFFFFF. Non-hex text, or an
        // empty string left from input '#', throws NumberFormatException, which is handled below.
        long val = Long.parseLong(str, 16);
        // The length is checked only after parsing succeeds. Valid hex of the wrong length is
        // therefore parsed and then dropped: 'F00' has length 3 and returns null rather than being
        // read as a short-form colour.
        int len = str.length();
        if (len == 6) {
          // RRGGBB without alpha: make it fully opaque
          val |= 0xFF000000L;
        } else if (len != 8) {
          return null;
        }
        // The cast keeps the low 32 bits, which is how an eight-digit value becomes a packed int.
        // Example: '#80FF0000' gives 0x80FF0000, red with alpha 0x80. '#FF0000' becomes 0x00FF0000
        // | 0xFF000000 = 0xFFFF0000, opaque red.
        ret = (int) val;
      } catch (Exception ex) {
        // Any parsing failure is logged and turned into null, so bad text reaches callers as null
        // and never as an exception.
        Log.e(TAG, "Failed to parse colour.", ex);
        ret = null;
      }
    }
    return ret;
  }
}
