/*
 * Describes a subscriber with a current id and an origin id, a main number and key, a descriptive
 * alias, an active flag, and known numbers indexed by an upper-cased normalized key. Setters trim
 * text and clamp ids at zero. setIdAbonado fills in the origin id the first time a positive id
 * arrives, and getEtiquetaVisible builds a display label from the alias and the main number.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entidad usada por el motor analítico.
 *
 * Cada abonado puede tener varios números conocidos, indexados por su clave normalizada.
 */
public class EntidadAnalitica {

    private long    idAbonado          = 0L;
    private long    idAbonadoOrigen    = 0L;
    private boolean representacionNumerica = false;
    private String  numeroPrincipal    = "";
    private String  clavePrincipal     = "";
    private String  aliasDescriptivo   = "";
    private boolean activo             = true;

    /** Clave normalizada (en mayúsculas) → número original. */
    private final LinkedHashMap<String, String> numerosPorClave = new LinkedHashMap<>();

    public long getIdAbonado() { return idAbonado; }
    public void setIdAbonado(long idAbonado) {
        this.idAbonado = Math.max(0L, idAbonado);
        // Fills in the origin only while it is unset. Example: setting 42 then 7 leaves the origin
        // at 42, unless setIdAbonadoOrigen changes it.
        if (idAbonadoOrigen <= 0L && this.idAbonado > 0L) this.idAbonadoOrigen = this.idAbonado;
    }

    public long getIdAbonadoOrigen() {
        // An origin of 0 falls back to the current id.
        return idAbonadoOrigen > 0L ? idAbonadoOrigen : idAbonado;
    }
    public void setIdAbonadoOrigen(long idAbonadoOrigen) {
        this.idAbonadoOrigen = Math.max(0L, idAbonadoOrigen);
    }

    public boolean isRepresentacionNumerica() { return representacionNumerica; }
    public void setRepresentacionNumerica(boolean representacionNumerica) {
        this.representacionNumerica = representacionNumerica;
    }
    public String getNumeroPrincipal() { return numeroPrincipal; }
    public void setNumeroPrincipal(String numeroPrincipal) { this.numeroPrincipal = limpiar(numeroPrincipal); }

    public String getClavePrincipal() { return clavePrincipal; }
    public void setClavePrincipal(String clavePrincipal) { this.clavePrincipal = limpiar(clavePrincipal); }

    public String getAliasDescriptivo() { return aliasDescriptivo; }
    public void setAliasDescriptivo(String aliasDescriptivo) {
        this.aliasDescriptivo = limpiar(aliasDescriptivo);
    }

    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }

    public void agregarNumeroConocido(String claveNormalizada, String original) {
        String clave = limpiar(claveNormalizada);
        if (clave.isEmpty()) return;
        String numero = limpiar(original);
        if (numero.isEmpty()) numero = clave;
        // Keys are upper-cased, so "ab1" and "AB1" collide and putIfAbsent keeps the first
        // original. A blank original is replaced by the trimmed key before it is upper-cased: ("
        // ab1 ", "") stores "AB1"→"ab1".
        numerosPorClave.putIfAbsent(clave.toUpperCase(), numero);
    }

    public boolean contieneClave(String claveNormalizada) {
        String clave = limpiar(claveNormalizada);
        // Upper-cases the key the same way, so lookups ignore letter case.
        return !clave.isEmpty() && numerosPorClave.containsKey(clave.toUpperCase());
    }

    public List<String> getClavesNumericas() {
        // A snapshot in insertion order; later additions do not appear in it.
        return Collections.unmodifiableList(new ArrayList<>(numerosPorClave.keySet()));
    }

    public Map<String, String> getNumerosPorClave() {
        // A read-only view of the live map.
        return Collections.unmodifiableMap(numerosPorClave);
    }

    public String getEtiquetaVisible() {
        if (!aliasDescriptivo.isEmpty() && !numeroPrincipal.isEmpty())
            return aliasDescriptivo + " — " + numeroPrincipal;
        if (!aliasDescriptivo.isEmpty()) return aliasDescriptivo;
        if (!numeroPrincipal.isEmpty()) return numeroPrincipal;
        // With no alias and no main number, the label falls back to the raw id, which may be 0.
        return "Abonado #" + idAbonado;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
