/*
 * Plain holder pairing a store purchase item with its product id and notification id, all kept in
 * public mutable fields.
 */
package com.prisavia;

import dk.torlatro.android.store.PurchaseItem;

public final class PurchaseRecord
{
	public PurchaseItem item;
	public String itemId;
	public String notifyId;
	
	public PurchaseRecord()
	{
	}
	
	public PurchaseRecord( PurchaseItem item, String productId, String notifyId, String orderId, long purchaseTime, String developerPayload )
	{
		this.item		= item;
		this.itemId		= productId;
		this.notifyId	= notifyId;
	}
}
