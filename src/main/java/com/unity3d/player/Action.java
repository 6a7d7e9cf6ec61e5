/*
 * Single-method callback through which billing steps report a status string.
 */
package com.unity3d.player;

interface Action<T> {
    void Run(T message);
}
