/*
 * Inherits all window setup and lifecycle handling from PMActivity unchanged.
 */
package com.quanenia.solarola;

import dk.torlatro.android.PMActivity;

public class PMGameActivity extends PMActivity
{
}
