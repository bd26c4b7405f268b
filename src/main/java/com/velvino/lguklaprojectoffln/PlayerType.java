package com.velvino.lguklaprojectoffln;

/**
 * How a section's tracks are played; the screens start with STREAM until the preferences say
 * otherwise.
 */
public enum PlayerType
{
    STREAM
}
