package com.ixvono.management.util;

/**
 * Class that provides different helping calculations
 *
 */
public class CalcUtils {
	
	private static double BIGX=20.0;

	/**
	 * Function that computes the probability of the standard Normal distribution below x
	 * using a polynomial approximation.
	 *
	 * @param x the variable which we wish to compute the probability for
	 * @return the cumulative probability of the standard Normal distribution at x
	 */
	private static double poz(double x){

		 double y,w;
		 double z=6.0;
		 if (x==0) {

		        w=0.0;

		    } else {

		        y=0.5*Math.abs(x);

		        // y is half of |x|, so this catches |x| >= 6, where the tail is treated as exactly
		        // 0 or 1.
		        if (y>=z*0.5) {

		            w=1.0;


		        } else if (y<1.0) {
		            w=y*y;
		        	w=((((((((0.000124818987*w
		                    -0.001075204047)*w +0.005198775019)*w
		                    -0.019198292004)*w +0.059054035642)*w
		                    -0.151968751364)*w +0.319152932694)*w
		                    -0.5319230073  )*w +0.797884560593)*y*2.0;



		        } else {

		        	y=y-2.0;
		        	w=(((((((((((((( -0.000045255659*y
		             +0.00015252929 )*y -0.000019538132 )*y
		             -0.000676904986)*y +0.001390604284 )*y
		             -0.000794620820)*y -0.002034254874 )*y
		             +0.006549791214)*y -0.010557625006 )*y
		             +0.011630447319)*y -0.009279453341 )*y
		             +0.005353579108)*y -0.002141268741 )*y
		             +0.000535310849)*y +0.999936657524);



		        }
		    }

		    // w is the mass between -|x| and |x|, and each tail gets half the rest; x = 0 gives w
		    // = 0 and so 0.5.
		    if (x>0) {

		        return (w+1.0)*0.5;

		    } else {

		        return (1.0-w)*0.5;

		    }
	}

	/**
	 * Function the computes the exponential of the argument.
	 *
	 * @param x input
	 * @return the exponential of x, or 0 if x is below -BIGX
	 */
	private static double ex(double x){
		// Arguments below -BIGX yield exactly 0 rather than a tiny exponential.
		return(x<-BIGX)?0.0:Math.exp(x);

	}

	/**
	 * Function that computes the upper tail of the Chi-Squared probability distribution.
	 *
	 * @param x our variable of interest
	 * @param df the degrees of freedom
	 * @return the upper tail probability, or 1 if x is not positive or df is below 1
	 */
	private static double pochisq(double x, double df){
		double a,y=0,s;
		 double e, c, z;
		 boolean even;	/* True if df is an even number */
		 double ChiSqTailProb ;
		 double LOG_SQRT_PI = 0.5723649429247000870717135; /* log (sqrt (pi)) */
		 double INVERSE_SQRT_PI = 0.5641895835477562869480795; /* 1 / sqrt (pi) */

		 // Non-positive x or df below 1 gives probability 1.
		 if (x <= 0.0 || df < 1)
		     return (1.0);

		 a = 0.5 * x;
		 // df is a double, so a fractional df counts as odd.
		 even = ((df % 2) == 0);
		 if (df > 1)
		    y = ex(-a);
		 // Odd df starts from the two-sided normal tail at sqrt(x), even df from e^(-x/2); y stays
		 // 0 only when df is 1, which takes the odd branch.
		 s = (even ? y : (2.0 * poz(-Math.sqrt(x))));
		if (df > 2) {
		      // x is reused as the series bound (df-1)/2, so the chi value now lives only in a; df
		      // = 4 gives 1.5, one term at z = 1.
		      x = 0.5 * (df - 1.0);
		      z = (even ? 1.0 : 0.5);
		      // For large a the terms are summed in log space so powers of a do not overflow.
		      if (a > BIGX) {
			  e = (even ? 0.0 : LOG_SQRT_PI);
			  c = Math.log(a);
			  while (z <= x) {
			      e = Math.log(z) + e;
				     s += ex(c * z - a - e);
				   z += 1.0;
			    }
			    return (s);
			} else {
			    e = (even ? 1.0 : (INVERSE_SQRT_PI / Math.sqrt(a)));
			    c = 0.0;
			    while (z <= x) {
			      e = e * (a / z);
			      c = c + e;
			      z += 1.0;
			    }
			    return (c * y + s);
			}
		    } else {
		    	ChiSqTailProb = s;
		 }
		return (ChiSqTailProb);
	}
	
	/**
	 * Compute 1-tail p for Chi squared value for n df
	 * @param x the Chi squared value
	 * @param n the degrees of freedom
	 * @return the upper tail probability
	 */
	public static double calc_x_df(double x, double n){
			return pochisq( x, n );
	}
}
