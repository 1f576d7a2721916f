// Stands in for the Newland card-reader SDK (ME30/ME11): the ME11's plain-text swipe result.
package com.newland.mtype.module.external.me11;

import com.newland.mtype.module.common.swiper.SwipResult;

public class ME11SwipResult extends SwipResult {
    public ME11SwipResult(SwipResult plain) {
        super(plain);
    }
}
