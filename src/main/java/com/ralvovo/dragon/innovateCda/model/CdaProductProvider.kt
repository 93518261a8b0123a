/*
 * Declares the contract for a provider of activation products: single-method listeners return a
 * product, package info or a model list, FinishListener reports progress messages and a final
 * error code, and getOpuList lists devices, optionally for a given product.
 */
package com.ralvovo.dragon.innovateCda.model

import com.ralvovo.model.Device

interface CdaProductProvider {

    fun interface ProductListener {
        fun onProduct(product: ActivationProduct)
    }

    fun interface PackageInfoListener {
        fun onPackageInfo(packageInfo: ActivationPackageInfo)
    }

    fun interface ModelListListener {
        fun onModelList(productModels: List<DeviceModel>)
    }

    companion object InstanceHolder


    interface FinishListener {
        fun onMessage(message: String)
        fun onFinished(errorCode: Int, errorMessage: String = "", deviceID: String = "")
    }

    enum class ZwaveOperation {
        INCLUDE,
        EXCLUDE,
        SET_DSK_KEY,
    }

    /**
     * The product defaults to null, so callers may leave it out.
     */
    fun getOpuList(product: ActivationProduct? = null): List<Device>
}
