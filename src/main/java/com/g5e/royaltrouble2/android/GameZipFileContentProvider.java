/*
 * Exposes the engine's KissContentProvider in this package without adding behavior.
 */
package com.g5e.royaltrouble2.android;

import com.gardeza.engine.KissContentProvider;

public class GameZipFileContentProvider extends KissContentProvider {
}
