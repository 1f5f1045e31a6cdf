import com.brasanex.at.Caster;
import com.brasanex.at.Eval;

/**
 * A traced program as instrumented code would be: each trace point tests its id's bit in
 * Eval.bitmap.map, fills a row of Caster arguments and calls Eval.
 * usage: java -cp target/classes example/TraceDemo.java [SECONDS [SNAP-PATH]]
 */
public class TraceDemo
{
    private static boolean on( int id) {
        return (Eval.bitmap.map[ id>>3] & (1<<(id&0x07))) != 0;
    }

    public static void main( String[] args) throws Exception {
        int seconds = ( args.length > 0) ? Integer.parseInt( args[0]) : 60;
        Caster[] a = Caster.args[0];

        for ( int n=0; n<seconds; n++) {
            if ( on( 200)) {
                a[0].type = 'I';
                a[0].I = n;
                a[1].type = 'J';
                a[1].J = System.currentTimeMillis();
                Eval.trace( 200, 0, 2, a);
            }
            if ( on( 201)) {
                a[0].type = 'D';
                a[0].D = n / 2.0;
                a[1].type = 'L';
                a[1].L = args;
                a[2].type = 'Z';
                a[2].Z = ( n % 2) == 0;
                Eval.trace( 201, 0, 3, a);
            }
            if ( on( 202)) {
                Eval.trace( 202, 0, "tick " + n);
            }
            if ( on( 203)) {
                Eval.trace( 203, 0, new IllegalStateException());
            }
            Thread.sleep( 1000);
        }
        if ( args.length > 1) {
            Eval.snap( args[1], 0);
        }
    }
}
