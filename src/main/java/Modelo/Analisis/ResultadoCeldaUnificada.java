/*
 * Aggregates observations for one cell. It holds trimmed location labels, counters floored at
 * zero, a first and last moment, and a sample of evidence whose size limit the caller supplies on
 * each add.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoCeldaUnificada {
    private String celda = "";
    private String localidad = "";
    private String provincia = "";
    private long observaciones;
    private double porcentaje;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<ReferenciaRegistroAnalitico> evidenciasMuestra = new ArrayList<>();
    public String getCelda() { return celda; }
    public void setCelda(String v){celda=limpiar(v);}
    public String getLocalidad(){return localidad;} public void setLocalidad(String v){localidad=limpiar(v);}
    public String getProvincia(){return provincia;} public void setProvincia(String v){provincia=limpiar(v);}
    public long getObservaciones(){return observaciones;} public void setObservaciones(long v){observaciones=Math.max(0,v);}
    /**
     * Both observaciones and porcentaje are floored at zero, and neither has an upper bound.
     */
    public double getPorcentaje(){return porcentaje;} public void setPorcentaje(double v){porcentaje=Math.max(0,v);}
    public LocalDateTime getPrimera(){return primera;} public void setPrimera(LocalDateTime v){primera=v;}
    public LocalDateTime getUltima(){return ultima;} public void setUltima(LocalDateTime v){ultima=v;}
    /**
     * The limit is checked against the current size on every call, and a negative maximo acts as
     * 0. With maximo 5, the sixth non-null reference and every later one are dropped. A call with
     * a smaller maximo than before does not remove entries already held.
     */
    public void agregarEvidencia(ReferenciaRegistroAnalitico r,int maximo){ if(r!=null&&evidenciasMuestra.size()<Math.max(0,maximo))evidenciasMuestra.add(r);}
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra(){return Collections.unmodifiableList(evidenciasMuestra);}
    private static String limpiar(String v){return v==null?"":v.trim();}
}
