/*
 * Finds the GCD and LCM of two ints by trial. GCD counts down from the smaller value, and LCM
 * counts up through multiples of the larger value.
 */
package com.evtetec.common.utils;

/**
 * 数学常用计算
 */
public class MathUtil {
	
    /**
     * 取得两个整数的最大公约数。
     */
    public static int determineGcd(int n1, int n2) {
        //较小值(Min)
        int min = 0;

        if (n1 > n2) {
            min = n2;
        } else {
            min = n1;
        }

        //从Min开始往下递减
        for (int i = min; i >= 1; i--) {
            //若两数都能被整除
            if ((n1 % i == 0) && (n2 % i == 0)) {
                //最大公约数(Greatest Common Divisor)
                return i;
            }
        }

        // Reached when the smaller value is zero or negative, because the loop then never runs.
        return 1;
    }
    
    /**
     * 取得两个整数的最小公倍数。
     */
    public static int determineLCM(int n1, int n2) {
        //较大值(Max)
        int max = 0;
        
        //较小值(Min)
        int min = 0;

        if (n1 > n2) {
            max = n1;
            min = n2;
        } else {
            max = n2;
            min = n1;
        }

        //从1开始往上递增
        for (int i = 1; i <= min; i++) {
            //若较大值的倍数能被较小值整除
            if ((max * i % min) == 0) {
                //最小公倍数(Least Common Multiple)
                return max * i;
            }
        }

        // Reached when the smaller value is zero or negative, since the loop body never runs.
        throw new Error("Error");
    }

}
