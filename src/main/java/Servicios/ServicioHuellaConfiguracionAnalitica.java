/*
 * Turns an analysis configuration into canonical text with one KEY=value line per setting and a
 * lowercase SHA-256 fingerprint of that text. Id and enum lists are sorted, so configurations that
 * differ only in collection order get the same fingerprint. The criteria are written in the order
 * the cache returns them.
 */
package Servicios;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.TipoEventoAnalisis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ServicioHuellaConfiguracionAnalitica {
    /**
     * Written as the first line, so any change to this tag changes every fingerprint.
     */
    public static final String ESQUEMA = "BELDELOR-ANALISIS-UNICO-CONFIG-V3";
    private final ServicioHashForense hash = new ServicioHashForense();

    /**
     * A null configuration gives "" instead of a hash.
     */
    public String calcular(ConfiguracionUniversoAnalitico configuracion) {
        if (configuracion == null) return "";
        return hash.calcularSha256Texto(canonico(configuracion)).toLowerCase(Locale.ROOT);
    }

    public String canonico(ConfiguracionUniversoAnalitico c) {
        if (c == null) return "";
        StringBuilder sb = new StringBuilder(4096);
        sb.append("SCHEMA=").append(ESQUEMA).append('\n');
        // A null universe is written as LLAMADAS_SMS_GPRS, so null and that value give the same
        // fingerprint.
        sb.append("UNIVERSO=").append(c.getUniversoDatos() == null ? "LLAMADAS_SMS_GPRS" : c.getUniversoDatos().name()).append('\n');

        // List.toString writes the sorted ids as "[1, 2, 3]".
        List<Long> abonados = new ArrayList<>(c.getIdsAbonados());
        abonados.sort(Long::compareTo);
        sb.append("ABONADOS=").append(abonados).append('\n');
        // The line is written only when unassigned data is included; otherwise it is absent, not
        // "0".
        if (ContextoSinAsignarAnalitico.incluirSinAsignar(c)) sb.append("SIN_ASIGNAR=1").append('\n');

        List<Long> fuentes = new ArrayList<>(c.getIdsFuentesOtras());
        fuentes.sort(Long::compareTo);
        sb.append("OTRAS_TODAS=").append(c.isIncluirTodasFuentesOtras()).append('\n');
        sb.append("OTRAS_IDS=").append(fuentes).append('\n');

        List<TipoEventoAnalisis> tipos = new ArrayList<>(c.getTiposEventoIncluidos());
        tipos.sort(java.util.Comparator.comparing(Enum::name));
        sb.append("TIPOS=").append(nombresEnum(tipos)).append('\n');
        sb.append("TODO_PERIODO=").append(c.isTodoPeriodo()).append('\n');
        // A missing date writes an empty value; otherwise the value's toString is used.
        sb.append("DESDE=").append(c.getDesde() == null ? "" : (Object) c.getDesde()).append('\n');
        sb.append("HASTA=").append(c.getHasta() == null ? "" : (Object) c.getHasta()).append('\n');
        sb.append("VENTANA_MIN=").append(c.getVentanaTemporalMinutos()).append('\n');
        sb.append("RECURRENCIA=").append(c.getRecurrenciaMinima()).append('\n');
        sb.append("RADIO_KM=").append(c.isRadioEnKilometros()).append('\n');
        sb.append("APERTURA_DEFAULT=").append(c.getAperturaPorDefecto()).append('\n');
        List<FamiliaAnalisisSeleccionable> familias = new ArrayList<>(c.getFamiliasAnalisis());
        familias.sort(java.util.Comparator.comparing(Enum::name));
        sb.append("FAMILIAS=").append(nombresEnum(familias)).append('\n');

        // Criteria are not sorted, so their order changes the fingerprint. The count includes null
        // entries, but nulls are skipped without using up an index, so numbering stays
        // consecutive.
        List<CriterioAnalisisPersonalizado> criterios = CacheCriteriosAnalisisPersonalizados.obtener(c);
        sb.append("CRITERIOS_CANTIDAD=").append(criterios.size()).append('\n');
        int indice = 1;
        for (CriterioAnalisisPersonalizado criterio : criterios) {
            if (criterio == null) continue;
            sb.append("CRITERIO_").append(indice++).append('=')
                    .append("GRUPO:").append(criterio.getGrupo())
                    .append("|VINCULO_GRUPO:").append(criterio.getUnionGrupo().name())
                    .append("|VINCULO:").append(criterio.getUnion().name())
                    .append("|CAMPO:").append(criterio.getCampo().name())
                    .append("|CONDICION:").append(criterio.getOperador().name())
                    .append("|VALOR:").append(canonizarTexto(criterio.getValor()))
                    .append('\n');
        }
        return sb.toString();
    }

    /**
     * Null entries are left out; a null list gives "[]".
     */
    private String nombresEnum(List<? extends Enum<?>> valores) {
        List<String> nombres = new ArrayList<>();
        if (valores != null) for (Enum<?> valor : valores) if (valor != null) nombres.add(valor.name());
        return nombres.toString();
    }

    private String canonizarTexto(String valor) {
        if (valor == null) return "";
        // Backslash is escaped first so the backslashes added by the later replacements are not
        // doubled. Escaping line breaks and pipes keeps a value from faking extra fields or lines,
        // for example "a|b" becomes "a\|b". Surrounding spaces are trimmed away.
        return valor.trim().replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("|", "\\|");
    }
}
