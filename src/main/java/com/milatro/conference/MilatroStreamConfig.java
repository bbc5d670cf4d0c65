/*
 * Package-private audio, video and screen flags for building a local stream.
 */
package com.milatro.conference;

public class MilatroStreamConfig {
    boolean audio;
    boolean video;
    boolean screen;
}
