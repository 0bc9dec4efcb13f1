package com.ixtator.trusted.crypto.macs;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import com.ixtator.trusted.crypto.params.KeyParameter;

import java.util.logging.Logger;

/**
 * ГОСТ 28147-89 в режиме выработки имитовставки.
 */
public class GOST28147Mac implements Mac {
	private static Logger logger = Logger.getLogger("com.ixtator.trusted.crypto.macs.GOST28147Mac");
	static {
		System.loadLibrary("djcp20");
	}
	private long hProv = 0x0L;
	private long hHash = 0x0L;
	private long hKey = 0x0L;
	private byte[] workingKey;
	private byte[] value;
	private int macSize = 4; //размер имитовставки по умолчанию
	private native void CPinit(); //начальная инициализация
	private native void CPupdate(byte[] o); //добавление последующих байтов хеша
	private native int CPdoFinal(); //закрытие хэша и получение имитовставки
	private native void CPreset(); //обнуление хэша

	public void init(CipherParameters params)
	{
		reset();

		// Params other than KeyParameter fail here with ClassCastException.
		workingKey = ((KeyParameter) params).getKey();
		CPinit();
	}

	/**
	 * возвращает имя алгоритма (GOST28147Mac)
	 * @return имя
	 */
	public String getAlgorithmName()
	{
		return "GOST28147Mac";
	}

	/**
	 * возвращает размер имитовставки в байтах
	 * @return размер
	 */
	public int getMacSize()
	{
		return macSize;
	}

	public void update(byte in) {
		update(new byte[]{in}, 0, 1);
	}

	public void update(byte[] in, int inOff, int len){
		// Checked first, since new byte[len] would otherwise throw NegativeArraySizeException.
		if (len < 0)
		{
			throw new IllegalArgumentException("Can't have a negative input length!");
		}

		// Passes exactly the requested len bytes to the native side; len 0 passes an empty array.
		byte[] data = new byte[len];
		System.arraycopy(in,inOff,data,0,len);

		CPupdate(data);
	}

	public int doFinal(byte[] out, int outOff){
		byte[] out2 = new byte[out.length - outOff];
		System.arraycopy(out,outOff,out2,0,out.length - outOff);
		value = new byte[out2.length];
		CPdoFinal();
		logger.finer("CPdoFinal()");
		// Copies macSize bytes, so out needs at least outOff + macSize bytes. Out of 8 bytes with
		// outOff 6 gives value 2 bytes, and the third copy fails.
		for(int i = outOff; i < outOff + macSize; i++){
			out[i]=value[i-outOff];
		}

		// Сбрасываем хэш перед дальнейшей работой
		reset();
		return macSize;
	}

	public void reset(){
		CPreset();
	}

}
