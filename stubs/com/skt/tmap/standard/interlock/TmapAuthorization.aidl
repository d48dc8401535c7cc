// Stand-in for the TMAP interlock SDK's parcelable declaration of TmapAuthorization.
package com.skt.tmap.standard.interlock;

parcelable TmapAuthorization;
