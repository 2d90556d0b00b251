package com.android.vending.billing;

/**
 * Stand-in for Google Play's billing service interface: billing is not rebuilt here. MainFacade
 * only declares a field of this type, so it has no members.
 */
public interface IInAppBillingService {
}
