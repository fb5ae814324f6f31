package com.torvotia.icam;

/**
 * Implemented by activities that EulaAcceptListener notifies once acceptance is stored.
 */
interface EulaCallback
{
  /**
   * Invoked on the UI thread after the end-user accepts the EULA.
   */
  void onEulaAccepted();
}
