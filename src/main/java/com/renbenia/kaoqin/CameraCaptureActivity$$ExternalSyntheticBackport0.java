/*
 * Declares an empty final class with no fields or methods.
 */
package com.renbenia.kaoqin;

public final class CameraCaptureActivity$$ExternalSyntheticBackport0
{
}
