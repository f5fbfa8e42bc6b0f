/*
 * Sun and moon for the station screens: rise and set times and the moon's
 * phase.  Low-precision positions (good to a few arc minutes for the sun and
 * a few tenths of a degree for the moon), which put rise and set within a
 * minute or two.  Times are UTC epoch milliseconds, angles in degrees,
 * latitude north and longitude east positive.
 */

#include <math.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define DEG (M_PI / 180.0)

/* Days since J2000.0 (2000-01-01 12:00 UT). */
static double days_j2000(double ms)
{
    return ms / 86400000.0 + 2440587.5 - 2451545.0;
}

static double norm360(double a)
{
    a = fmod(a, 360.0);
    return a < 0 ? a + 360.0 : a;
}

/* Obliquity of the ecliptic, degrees. */
static double obliquity(double d)
{
    return 23.439 - 0.0000004 * d;
}

/* Apparent ecliptic longitude of the sun, degrees. */
static double sun_longitude(double d)
{
    double L = 280.460 + 0.9856474 * d;          /* mean longitude */
    double g = (357.528 + 0.9856003 * d) * DEG;  /* mean anomaly */
    return norm360(L + 1.915 * sin(g) + 0.020 * sin(2 * g));
}

/*
 * Geocentric ecliptic longitude and latitude of the moon, and its horizontal
 * parallax, degrees, from the leading periodic terms of its motion.
 */
static void moon_position(double d, double *lon, double *lat, double *parallax)
{
    double T = d / 36525.0;
    double a1 = (134.9 + 477198.85 * T) * DEG;   /* mean anomaly */
    double a2 = (259.2 - 413335.38 * T) * DEG;   /* evection */
    double a3 = (235.7 + 890534.23 * T) * DEG;   /* variation */
    double a4 = (269.9 + 954397.70 * T) * DEG;
    double a5 = (357.5 + 35999.05 * T) * DEG;    /* sun's mean anomaly */
    double a6 = (186.6 + 966404.05 * T) * DEG;

    *lon = norm360(218.32 + 481267.881 * T
                   + 6.29 * sin(a1) - 1.27 * sin(a2) + 0.66 * sin(a3)
                   + 0.21 * sin(a4) - 0.19 * sin(a5) - 0.11 * sin(a6));
    *lat = 5.13 * sin((93.3 + 483202.03 * T) * DEG)
         + 0.28 * sin((228.2 + 960400.87 * T) * DEG)
         - 0.28 * sin((318.3 + 6003.18 * T) * DEG)
         - 0.17 * sin((217.6 - 407332.20 * T) * DEG);
    *parallax = 0.9508 + 0.0518 * cos(a1) + 0.0095 * cos(a2)
              + 0.0078 * cos(a3) + 0.0028 * cos(a4);
}

/* Ecliptic (lon, lat) to right ascension and declination, degrees. */
static void ecliptic_to_equatorial(double lon, double lat, double eps,
                                   double *ra, double *dec)
{
    double l = lon * DEG, b = lat * DEG, e = eps * DEG;
    double x = cos(b) * cos(l);
    double y = cos(e) * cos(b) * sin(l) - sin(e) * sin(b);
    double z = sin(e) * cos(b) * sin(l) + cos(e) * sin(b);
    *ra = atan2(y, x) / DEG;
    *dec = asin(z) / DEG;
}

/* Altitude above the horizon, degrees, of a body at (ra, dec). */
static double altitude(double d, double ra, double dec, double lat, double lon)
{
    double gmst = 280.46061837 + 360.98564736629 * d;   /* sidereal time */
    double H = (gmst + lon - ra) * DEG;                 /* hour angle */
    double s = sin(lat * DEG) * sin(dec * DEG)
             + cos(lat * DEG) * cos(dec * DEG) * cos(H);
    return asin(s) / DEG;
}

/*
 * Altitude of the body's upper limb relative to the rise/set horizon:
 * positive when up.  The sun's standard altitude -0.833 degrees allows for
 * refraction and semi-diameter; the moon's also for its parallax.
 */
static double above_horizon(int moon, double ms, double lat, double lon)
{
    double d = days_j2000(ms), ra, dec;
    if (moon) {
        double ml, mb, par;
        moon_position(d, &ml, &mb, &par);
        ecliptic_to_equatorial(ml, mb, obliquity(d), &ra, &dec);
        return altitude(d, ra, dec, lat, lon) - (0.7275 * par - 0.5667);
    }
    ecliptic_to_equatorial(sun_longitude(d), 0.0, obliquity(d), &ra, &dec);
    return altitude(d, ra, dec, lat, lon) + 0.833;
}

/*
 * First rise and first set of the sun (moon = 0) or moon (moon = 1) in
 * [t, t + 24 h).  Each flag is set to 1 and the time stored when found.
 * The day is scanned in 10-minute steps and each horizon crossing refined
 * by bisection to under a second.
 */
void astro_rise_set(int moon, double t, double lat, double lon,
                    int *has_rise, double *rise, int *has_set, double *set)
{
    const double step = 600000.0, end = t + 86400000.0;
    double a = t, fa = above_horizon(moon, a, lat, lon);

    *has_rise = *has_set = 0;
    while (a < end && !(*has_rise && *has_set)) {
        double b = a + step, fb = above_horizon(moon, b, lat, lon);
        if ((fa < 0) != (fb < 0)) {
            double lo = a, hi = b, flo = fa, x;
            int i;
            for (i = 0; i < 30 && hi - lo > 500.0; i++) {
                double mid = 0.5 * (lo + hi), fm = above_horizon(moon, mid, lat, lon);
                if ((fm < 0) == (flo < 0)) {
                    lo = mid;
                    flo = fm;
                } else {
                    hi = mid;
                }
            }
            x = 0.5 * (lo + hi);
            if (x < end) {
                if (fa < 0 && !*has_rise) {
                    *has_rise = 1;
                    *rise = x;
                } else if (fa >= 0 && !*has_set) {
                    *has_set = 1;
                    *set = x;
                }
            }
        }
        a = b;
        fa = fb;
    }
}

/*
 * Phase of the moon at t as 0..7 (new, waxing crescent, first quarter,
 * waxing gibbous, full, waning gibbous, last quarter, waning crescent):
 * the moon's elongation east of the sun in 45-degree sectors, each centred
 * on its phase.
 */
int astro_moon_phase(double t)
{
    double d = days_j2000(t), ml, mb, par;
    moon_position(d, &ml, &mb, &par);
    return (int)(norm360(ml - sun_longitude(d) + 22.5) / 45.0) % 8;
}
