/*
 * Declares a FileProvider subclass with no behaviour of its own.
 */
package com.lorvavex.app.bsai;

import androidx.core.content.FileProvider;

public class HybridProvider extends FileProvider {

}
