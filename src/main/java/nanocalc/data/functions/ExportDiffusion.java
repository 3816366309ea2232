package nanocalc.data.functions;

/**
 * Legacy PNANO fitting function; io.Legacy maps it to a stock formula by its class.
 *
 */
public class ExportDiffusion {
}
