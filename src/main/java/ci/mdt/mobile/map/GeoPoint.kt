package ci.mdt.mobile.map

import ci.mdt.mobile.geo.LatLon

/** Point de carte : la même position WGS84 que [LatLon]. */
typealias GeoPoint = LatLon
