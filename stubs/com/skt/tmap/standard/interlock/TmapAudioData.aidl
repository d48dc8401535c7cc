// Stand-in for the TMAP interlock SDK's parcelable declaration of TmapAudioData.
package com.skt.tmap.standard.interlock;

parcelable TmapAudioData;
