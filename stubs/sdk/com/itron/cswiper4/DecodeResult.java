// Stand-in for the Itron I21 audio reader SDK: why a swipe couldn't be decoded (the stand-in reader always decodes).
package com.itron.cswiper4;

public enum DecodeResult { }
