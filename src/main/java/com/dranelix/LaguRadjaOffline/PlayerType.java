/*
 * STREAM is the only player type this enum defines.
 */
package com.dranelix.LaguRadjaOffline;

public enum PlayerType {
    STREAM
}
