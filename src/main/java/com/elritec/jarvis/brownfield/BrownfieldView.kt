/*
 * Contract for native views that receive their properties as a map.
 */
package com.elritec.jarvis.brownfield

interface BrownfieldView
{
    fun setNativeProps(props: Map<String, Any?>)
}
