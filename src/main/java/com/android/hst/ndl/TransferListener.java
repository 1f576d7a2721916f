/*
 * Callbacks a card-reading controller makes as it reads a card. In the driver's startTransfer, a
 * chip card leads to onRequestOnline, any other card leads to the two-argument onSwipMagneticCard,
 * and any exception leads to onError.
 */
package com.android.hst.ndl;

import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

/**
 * 读卡交易监听器：控制器打开读卡器后，按读到的卡回调这些方法。
 * 插IC卡：onRequestOnline，在其中调用 secondIssuance 后到 onEmvFinished；
 * 刷磁条卡：onSwipMagneticCard(SwipResult, BigDecimal)；读卡超时或出错：onError。
 */
public interface TransferListener {

    void onRequestOnline(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception;

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception;

    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception;

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception;

    void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) throws Exception;

    void onFallback(EmvTransInfo emvTransInfo) throws Exception;

    /**
     * The controller is null when the failure came before a chip session existed, as happens in
     * the driver's startTransfer.
     */
    void onError(EmvTransController controller, Exception exception);

    void onQpbocFinished(EmvTransInfo emvTransInfo);

    void onOpenCardreaderCanceled();

    void onSwipMagneticCard(SwipResult swipResult);

    /**
     * The amount is the one the transaction was started with.
     */
    void onSwipMagneticCard(SwipResult swipResult, BigDecimal amount);
}
