// Stand-in for the payment SDK's PaymentInfo (com.uc.paymentsdk.payment), which no registry
// serves: the item to pay for, passed to PaymentsActivity in an intent extra.
package com.uc.paymentsdk.payment;

import java.io.Serializable;

public class PaymentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String name;
	public final String group;
	public final String code;
	public final String description;
	public final int price;

	public PaymentInfo(String name, String group, String code, String description, int price) {
		this.name = name;
		this.group = group;
		this.code = code;
		this.description = description;
		this.price = price;
	}
}
