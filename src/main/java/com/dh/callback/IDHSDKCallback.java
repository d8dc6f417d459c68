package com.dh.callback;

/**
 * Result channel from the SDK to the game: requestCode names the job (1 login, 2 pay, or a
 * heartbeat event code), resultCode its outcome (0 success for pay).
 */
public interface IDHSDKCallback {
    void onDALVADEXResult(int requestCode, int resultCode, String data);
}
