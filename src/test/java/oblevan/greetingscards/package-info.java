/**
 * Fresco decodes into the bitmaps it reuses, which only Robolectric's native graphics honour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package oblevan.greetingscards;

import org.robolectric.annotation.GraphicsMode;
