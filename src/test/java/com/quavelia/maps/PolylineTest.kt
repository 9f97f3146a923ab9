/*
 * Checks encodePolyline and decodePolyline: the text form is "lat,lon" pairs with five decimals
 * joined by ";", thinned to at most the given number of points while keeping the first and last.
 */
package com.quavelia.maps

import com.quavelia.maps.net.LngLat
import org.junit.Assert.assertEquals
import org.junit.Test

class PolylineTest {
    @Test
    fun encodeThinsToMaxPointsKeepsTheLastAndDecodesBack() {
        val pts = (0 until 10).map { LngLat(-97.0 + it * 0.1234567, 32.0 + it * 0.01) }
        val encoded = encodePolyline(pts, 4)
        // Latitude comes first in the text, even though LngLat takes longitude first.
        assertEquals("32.00000,-97.00000", encoded.split(";").first())
        val back = decodePolyline(encoded)
        // Ten points with a maximum of 4 keep indices 0, 3, 6 and 9; longitudes are compared
        // within 1e-5 because five decimals round off multiples of 0.1234567.
        assertEquals(listOf(0, 3, 6, 9).map { pts[it].lat }, back.map { it.lat })
        back.zip(listOf(0, 3, 6, 9).map { pts[it] }).forEach { (b, p) -> assertEquals(p.lon, b.lon, 1e-5) }
        // Seven and eight points also thin down to exactly 4.
        assertEquals(4, decodePolyline(encodePolyline(pts.take(7), 4)).size)
        assertEquals(4, decodePolyline(encodePolyline(pts.take(8), 4)).size)
        assertEquals(emptyList<LngLat>(), decodePolyline(""))
        // Malformed pieces are skipped: "1,2" becomes LngLat(2.0, 1.0), while "bad" and "3" are
        // dropped.
        assertEquals(listOf(LngLat(2.0, 1.0)), decodePolyline("1,2;bad;3"))
    }
}
