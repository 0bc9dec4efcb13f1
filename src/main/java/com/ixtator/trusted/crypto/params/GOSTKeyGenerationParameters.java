/*
 * Carries a container name and an optional PIN code for key generation, with no random source or
 * key strength.
 */
package com.ixtator.trusted.crypto.params;

import org.bouncycastle.crypto.KeyGenerationParameters;

public class GOSTKeyGenerationParameters
	extends KeyGenerationParameters
{
	String container;
	String pinCode = "";
	boolean need_pincode = false;

	public GOSTKeyGenerationParameters(
			String container)
	{
		// With no SecureRandom and a strength of zero, the base class's random and strength values
		// carry nothing here.
		super(null, 0);
		this.container = container;
		this.need_pincode = false;
	}

	public GOSTKeyGenerationParameters(
			String container,
			String pinCode)
	{
		super(null, 0);
		this.container = container;
		this.pinCode = pinCode;
		this.need_pincode = true;
	}

	public String getContainer()
	{
		return container;
	}

	public String getPinCode()
	{
		return this.pinCode;
	}

	public boolean isNeedPinCode()
	{
		return this.need_pincode;
	}
}
