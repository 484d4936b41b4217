package com.quatafen.expression.fn;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.jni.Native;
import com.quatafen.jni.VectorLib;
import com.quatafen.resources.EngineMessage;

import java.util.Arrays;

/**
 *  dots(X, Y, k, d; o)
 *  计算X中每个向量与Y中各向量的内积或汉明距离，返回前k个结果的值及其序号(从1开始)
 *  k 取前k个结果
 *  d 向量维数，汉明距离时为二进制位数；X、Y为序列时由首行推算
 *  x 计算汉明距离，否则计算内积
 *  z 反转结果的排序方向
 *  无参数时加载本地库并返回是否加载成功
 */
public class Dots extends Function {
	
	public Object calculate(Context ctx) {
        IParam param = this.param;
        // With no parameters the call only loads the library and reports whether it succeeded;
        // with parameters a failed load is an error.
        if (param == null) {
            Native.load();
            return Native.isLoaded();
        }
                
		if ( !Native.isLoaded() ) {
			Native.load();
			if( !Native.isLoaded() ) {
				throw new RuntimeException();
			}
		}
		
		// X, Y and k are mandatory, so at least three comma-separated parameters are needed.
		if(param.isLeaf() || param.getSubSize() < 3) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("dots" + mm.getMessage("function.invalidParam"));
		}
		
		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		IParam sub2 = param.getSub(2);
		IParam sub3 = null;
		if(param.getSubSize() > 3) {
			sub3 = param.getSub(3);
		}
		
		if(sub0 == null || sub1 == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("dots" + mm.getMessage("function.invalidParam"));
		}
		
		//参数
		Object X = sub0.getLeafExpression().calculate(ctx);
		Object Y = sub1.getLeafExpression().calculate(ctx);
		
		Integer d = null;
		if(sub3 != null) {
			d = (Integer)sub3.getLeafExpression().calculate(ctx);
		}
		
		// k defaults to 1 only when its slot is empty; a k expression that yields null fails at
		// the comparisons below.
		Integer k = 1;
		if (sub2 != null) {
			k = (Integer)sub2.getLeafExpression().calculate(ctx);
		}

		String opt = this.option;
		boolean hasX = opt != null && opt.indexOf('x') != -1;
		boolean hasZ = opt != null && opt.indexOf('z') != -1;
		
		if( hasX ) {

			byte []arrx;
			byte []arry;
			
			if( X instanceof byte[] && Y instanceof byte[] ) {
				arrx = (byte[])X;
				arry = (byte[])Y;
			}else if ( X instanceof Sequence && Y instanceof Sequence ) {
				arrx = toByteArray(X);
				arry = toByteArray(Y);
				// For Sequence input the derived d overrides any d argument; it is in bits, so
				// rows of 2 Longs give d = 128.
				d = getBinaryDimension(X);
			}else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dots" + mm.getMessage("function.invalidParam"));
			}
			
			// Lengths are counted in bits; d must be a positive multiple of 8 dividing both.
			// Example: 32 bytes = 256 bits with d = 128 gives nx = 2 vectors.
			int nx = arrx.length * 8;
			int ny = arry.length * 8;
			
			if(d == null || nx < d || ny < d || d < 8 || d % 8 != 0 || nx % d != 0 || ny % d != 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dots" + mm.getMessage("function.invalidParam"));
			}
			
			nx /= d;
			ny /= d;
			
			if( k == 0 ) {
				k = 1;
			}
			
			if( k > ny ) {
				k = ny;
			}

			int []D = new int[nx*k];
			long []I = new long[nx*k];
			
			// Hamming results are ascending by default (nearest first); option z reverses the
			// order.
			boolean desc = false;
			if( hasZ ) {
				desc = true;
				Arrays.fill(D, 0);
			}
			
			// A non-zero native return code is treated as failure.
			int ret = VectorLib.hammings(arrx, nx, arry, ny, d, k, D, I,desc);
			if( ret != 0 ) throw new RuntimeException();
			
			return buildResult(D,I,k);
		}else {
			float []arrx;
			float []arry;
			
			if( X instanceof float[] && Y instanceof float[] ) {
				arrx = (float[])X;
				arry = (float[])Y;
			}else if ( X instanceof Sequence && Y instanceof Sequence ) {
				arrx = toFloatArray(X);
				arry = toFloatArray(Y);
				// Here d counts elements, so rows of 128 Doubles give d = 128.
				d = getDoubleDimension(X);
			}else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dots" + mm.getMessage("function.invalidParam"));
			}
			
			int nx = arrx.length;
			int ny = arry.length;
			
			if( k == 0 ) {
				k = 1;
			}
			
			// At this point ny is still an element count; the cap is repeated below once ny
			// becomes a vector count.
			if( k > ny ) {
				k = ny;
			}
			
			// d must be a positive multiple of 4 dividing both lengths; e.g. 512 floats with d =
			// 128 gives nx = 4.
			if(d == null || nx < d || ny < d || d < 4 || d % 4 != 0 || nx % d != 0 || ny % d != 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("dots" + mm.getMessage("function.invalidParam"));
			}

			nx /= d;
			ny /= d;

			if( k > ny ) {
				k = ny;
			}
			float []D = new float[nx*k];
			long []I = new long[nx*k];
			
			// Inner products are descending by default (largest first); option z gives ascending.
			boolean desc = true;
			if( hasZ ) {
				desc = false;
			}
			
			int ret = VectorLib.ip(arrx, nx, arry, ny, d, k, D, I, desc);
			if( ret != 0 ) throw new RuntimeException();
			
			return buildResult(D,I,k);
		}
	}
	
	private Object buildResult(float []D, long []I, int k) {
		Sequence seq = new Sequence();
		Sequence seq1 = new Sequence();
		Sequence seq2 = new Sequence();
		
		if(k == 1) {
			int len = D.length;
			for(int i=0;i<len;i++) {
				seq1.add(D[i]);
				seq2.add(I[i] + 1L);
			}
		}else {
			int len = D.length;
			for(int i=0;i<len;i+=k) {
				Sequence s1 = new Sequence(k);
				Sequence s2 = new Sequence(k);
				for(int h=0;h<k;h++) {
					s1.add(D[i+h]);
					s2.add(I[i+h] + 1L);
				}
				seq1.add(s1);
				seq2.add(s2);
			}
		}
		seq.add(seq1);
		seq.add(seq2);
		return seq;
	}
	
	/**
	 * Same layout as the float version, for integer Hamming distances.
	 */
	private Object buildResult(int []D, long []I1, int k) {
		Sequence seq = new Sequence();
		Sequence seq1 = new Sequence();
		Sequence seq2 = new Sequence();
		
		if(k == 1) {
			int len = D.length;
			for(int i=0;i<len;i++) {
				seq1.add(D[i]);
				seq2.add(I1[i] + 1L);
			}
		}else {
			int len = D.length;
			for(int i=0;i<len;i+=k) {
				Sequence s1 = new Sequence(k);
				Sequence s2 = new Sequence(k);
				for(int h=0;h<k;h++) {
					s1.add(D[i+h]);
					s2.add(I1[i+h] + 1L);
				}
				seq1.add(s1);
				seq2.add(s2);
			}
		}
		seq.add(seq1);
		seq.add(seq2);
		return seq;
	}
	
	/**
	 * Only the first row is inspected: its length times 64 bits is taken as the dimension, and
	 * null is returned when its first value is not a Long.
	 */
	private Integer getBinaryDimension(Object obj) {
		if(obj instanceof Sequence) {
			Sequence seq = (Sequence)obj;
			Sequence seq1 = (Sequence) seq.get(1);
			int d = seq1.length();
			Object val = seq1.get(1);
			if(val instanceof Long) {
				return d*64;
			}
		}
		return null;
	}
	
	private Integer getDoubleDimension(Object obj) {
		if(obj instanceof Sequence) {
			Sequence seq = (Sequence)obj;
			Sequence seq1 = (Sequence) seq.get(1);
			int d = seq1.length();
			Object val = seq1.get(1);
			if(val instanceof Double || val instanceof Float) {
				return d;
			}
		}
		return null;
	}
	
	private byte[] toByteArray(Object obj) {
		
		if( obj instanceof byte[] ) return (byte[]) obj;
		
		if( obj instanceof Sequence ) {
			Sequence seq = (Sequence)obj;
			Sequence seq1 = (Sequence) seq.get(1);
			Object val = seq1.get(1);
			if( !(val instanceof Long) ) {
				return null;
			}
			int d = seq1.length();
			int length = seq.length();
			// Each Long takes 8 bytes and every row is assumed to be as long as the first; 3 rows
			// of 2 Longs give 48 bytes.
			byte []buf = new byte[length*d*8];
			
			long v;
			int offset = 0;
			for(int i=1;i<=length;i++) {
				Sequence temp = (Sequence) seq.get(i);
				for(int j=1;j<=d;j++) {
					v = (Long) temp.get(j);
					// 按小端字节序写入
					buf[offset++] = (byte) (v >>> 0);
					buf[offset++] = (byte) (v >>> 8);
					buf[offset++] = (byte) (v >>> 16);
					buf[offset++] = (byte) (v >>> 24);
					buf[offset++] = (byte) (v >>> 32);
					buf[offset++] = (byte) (v >>> 40);
					buf[offset++] = (byte) (v >>> 48);
					buf[offset++] = (byte) (v >>> 56);
				}
			}
			return buf;
		}
		return null;
	}
	
	private float[] toFloatArray(Object obj) {
		if( obj instanceof float[] ) return (float[]) obj;
		if( obj instanceof Sequence ) {
			Sequence seq = (Sequence)obj;
			Sequence seq1 = (Sequence) seq.get(1);
			Object val = seq1.get(1);
			if( !(val instanceof Double) && !(val instanceof Float) ) {
				return null;
			}
			
			int d = seq1.length();
			int length = seq.length();
			float []buf = new float[length*d];
			int offset = 0;
			
			// The element type is decided by the first value; Doubles are narrowed to float.
			if( val instanceof Double ) {
				double v;
				for(int i=1;i<=length;i++) {
					Sequence temp = (Sequence) seq.get(i);
					for(int j=1;j<=d;j++) {
						v = (Double) temp.get(j);
						buf[offset++] = (float) v;
					}
				}
			}else {
				float v;
				for(int i=1;i<=length;i++) {
					Sequence temp = (Sequence) seq.get(i);
					for(int j=1;j<=d;j++) {
						v = (Float) temp.get(j);
						buf[offset++] = v;
					}
				}				
			}
			return buf;
		}
		return null;
	}
}
