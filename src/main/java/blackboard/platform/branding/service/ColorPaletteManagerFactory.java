/*
 * One ColorPaletteManagerImpl is built when the class loads and returned by every getInstance
 * call; the private constructor keeps the factory from being instantiated.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.impl.ColorPaletteManagerImpl;

/**
 * Holds the single ColorPaletteManager.
 */
public class ColorPaletteManagerFactory
{
  private static final ColorPaletteManager INSTANCE = new ColorPaletteManagerImpl();

  private ColorPaletteManagerFactory()
  {
  }

  public static ColorPaletteManager getInstance()
  {
    return INSTANCE;
  }
}
