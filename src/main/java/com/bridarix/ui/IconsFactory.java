package com.bridarix.ui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads the 16 x 16 icons the controls name from the icons folder beside this class on the
 * classpath. Each icon is loaded once and then shared, since some are asked for on every render.
 */
public class IconsFactory {
    private static final Map<String, ImageIcon> icons = new HashMap<>();

    private IconsFactory() {
    }

    /**
     * Returns the icon with the given file name, for example "plus.png".
     */
    public static synchronized ImageIcon getImageIcon(String fileName) {
        ImageIcon icon = icons.get(fileName);
        if (icon == null) {
            icon = new ImageIcon(IconsFactory.class.getResource("icons/" + fileName));
            icons.put(fileName, icon);
        }
        return icon;
    }
}
