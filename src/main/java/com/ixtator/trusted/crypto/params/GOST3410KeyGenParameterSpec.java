package com.ixtator.trusted.crypto.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Параметры ключа алгоритма ГОСТ 3410
 *
 */
public class GOST3410KeyGenParameterSpec
implements AlgorithmParameterSpec
{
	/**
	 * Имя контейнера с сертификатом открытого ключа и закрытым ключом
	 */
	private String container;
	/**
	 * ПИН-код
	 */
	private String pincode = "";
	/**
	 * Вид доступа
	 */
	boolean need_pincode = false;
	
	/**
	 * Конструктор с параметрами
	 * 
	 * @param container Имя контейнера
	 * 
	 */
	public GOST3410KeyGenParameterSpec(
			String container)
	{
		// Without a PIN the spec keeps pincode as "" and reports that none is needed.
		this.container = container;
		need_pincode = false;
	}
	
	/**
	 * Конструктор с параметрами
	 * 
	 * @param container Имя контейнера
	 * @param pincode ПИН-код
	 * 
	 */
	public GOST3410KeyGenParameterSpec(
			String container,
			String pincode)
	{
		this.container = container;
		this.pincode = pincode;
		// Only this constructor sets the flag, and it does so whatever pincode holds, even "" or
		// null.
		need_pincode = true;
	}
	
	/**
	 * Получить имя контейнера
	 * 
	 * @return Имя контейнера
	 */
	public String getContainer()
	{
		return  container;
	}

	/**
	 * Получить ПИН-код
	 * 
	 * @return ПИН-код
	 */
	public String getPinCode()
	{
		return this.pincode;
	}
	
	/**
	 * Требуется ПИН-код
	 * 
	 * @return <code>true</code>  - требуется; <code>false</code> - нет
	 */
	public boolean isNeedPinCode()
	{
		return this.need_pincode;
	}
}
