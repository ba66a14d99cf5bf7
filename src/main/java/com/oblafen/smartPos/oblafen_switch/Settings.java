/*
 * Loads the click icon's placement settings from oblafen_smartPos.conf, with defaults set first so
 * any key missing from the file keeps its default. When the file is absent, the defaults are
 * written out instead. An I/O error is only logged, and the values in hand at that point are used.
 * buildSettings then turns the text values into the typed fields the getters return.
 */
package com.oblafen.smartPos.oblafen_switch;

import com.oblafen.smartPos.Main;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The click icon's settings, read from oblafen_smartPos.conf in the working folder and written
 * there with their defaults when the file is missing.
 */
public class Settings
{
    /**
     * A relative name, so it resolves against the process's working folder.
     */
    public static final String FILE_NAME = "oblafen_smartPos.conf";

    public enum IconPosition
    {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private String outsideIconPath;
    /**
     * Null when the file leaves the coordinate blank.
     */
    private Integer outsidePositionX;
    private Integer outsidePositionY;
    private int outsideIconWidth;
    private int outsideIconHeight;
    private IconPosition outsideIconPosition;

    public static Settings buildSettings()
    {
        // The defaults go in before load, which only overlays keys found in the file. A file
        // holding just outsideIconWidth=32 yields width 32 with everything else at its default.
        Properties properties = new Properties();
        properties.setProperty("outsideIconPath", "");
        properties.setProperty("outsidePositionX", "");
        properties.setProperty("outsidePositionY", "");
        properties.setProperty("outsideIconWidth", "64");
        properties.setProperty("outsideIconHeight", "64");
        properties.setProperty("outsideIconPosition", IconPosition.BOTTOM_RIGHT.name());

        File file = new File(FILE_NAME);
        try
        {
            if (file.exists())
            {
                try (Reader reader = new FileReader(file))
                {
                    properties.load(reader);
                }
            }
            else
            {
                try (Writer writer = new FileWriter(file))
                {
                    // Stores exactly the defaults above, under the given comment line.
                    properties.store(writer, "Click icon settings");
                }
            }
        }
        catch (IOException e)
        {
            Main.log("Error with " + FILE_NAME + ": " + e.getMessage());
        }

        Settings settings = new Settings();
        // Never null here, since load cannot remove a default key, so trim is always reached.
        settings.outsideIconPath = properties.getProperty("outsideIconPath").trim();
        settings.outsidePositionX = optionalInteger(properties.getProperty("outsidePositionX"));
        settings.outsidePositionY = optionalInteger(properties.getProperty("outsidePositionY"));
        // A non-numeric width or height makes buildSettings throw NumberFormatException; it is not
        // caught.
        settings.outsideIconWidth = Integer.parseInt(properties.getProperty("outsideIconWidth").trim());
        settings.outsideIconHeight = Integer.parseInt(properties.getProperty("outsideIconHeight").trim());
        // valueOf matches exactly, so "bottom_right" throws IllegalArgumentException.
        settings.outsideIconPosition = IconPosition.valueOf(properties.getProperty("outsideIconPosition").trim());
        return settings;
    }

    private static Integer optionalInteger(String value)
    {
        // A blank value gives null, and " 120 " gives 120.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    public String getOutsideIconPath()
    {
        return outsideIconPath;
    }

    public Integer getOutsidePositionX()
    {
        return outsidePositionX;
    }

    public Integer getOutsidePositionY()
    {
        return outsidePositionY;
    }

    public int getOutsideIconWidth()
    {
        return outsideIconWidth;
    }

    public int getOutsideIconHeight()
    {
        return outsideIconHeight;
    }

    public IconPosition getOutsideIconPosition()
    {
        return outsideIconPosition;
    }
}
