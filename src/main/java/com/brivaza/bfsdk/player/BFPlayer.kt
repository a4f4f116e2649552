/*
 * Declares an empty player class with no members, state or behaviour.
 */
package com.brivaza.bfsdk.player

class BFPlayer
{
}
