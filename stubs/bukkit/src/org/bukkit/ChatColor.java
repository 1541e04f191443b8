// Stand-in for the Bukkit API's chat colours: turns codes written with another character into section-sign codes.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Holds only the code translation; Bukkit's ChatColor is an enum that also holds the colour
 * constants.
 */
public final class ChatColor {
    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", Pattern.CASE_INSENSITIVE)
                .matcher(textToTranslate).replaceAll(code -> "\u00a7" + code.group(1).toLowerCase());
    }
}
