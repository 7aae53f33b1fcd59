/**
 * Runs this package's Robolectric tests with native graphics, so drawn bitmaps hold real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.evratix.quod;

import org.robolectric.annotation.GraphicsMode;
