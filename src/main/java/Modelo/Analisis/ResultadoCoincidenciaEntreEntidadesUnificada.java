/*
 * Immutable record of how many times two entities coincided and how close in time they came. It
 * carries a key and a label for each entity, the episode count, the smallest gap in seconds, a
 * first and last moment and an evidence sample. Every value is fixed in the constructor, and the
 * evidence list is frozen as a copy.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Evidencia de cuántas veces y con qué proximidad temporal coincidieron dos entidades. */
public final class ResultadoCoincidenciaEntreEntidadesUnificada{
    private final String claveA,claveB,entidadA,entidadB;
    private final long episodios,diferenciaMinimaSegundos;
    private final LocalDateTime primera,ultima;
    private final List<ReferenciaRegistroAnalitico> evidencias;
    /**
     * Stores the keys, labels, counts and moments exactly as given, without trimming or clamping.
     * The evidence list is copied into an unmodifiable list, so later changes to the caller's list
     * are not seen. A null evidence list throws NullPointerException when the ArrayList copy is
     * made.
     */
    public ResultadoCoincidenciaEntreEntidadesUnificada(String claveA,String claveB,String entidadA,String entidadB,long episodios,long diferenciaMinimaSegundos,LocalDateTime primera,LocalDateTime ultima,List<ReferenciaRegistroAnalitico> evidencias){
        this.claveA=claveA;this.claveB=claveB;this.entidadA=entidadA;this.entidadB=entidadB;this.episodios=episodios;this.diferenciaMinimaSegundos=diferenciaMinimaSegundos;this.primera=primera;this.ultima=ultima;this.evidencias=Collections.unmodifiableList(new ArrayList<>(evidencias));
    }
    public String getClaveA(){return claveA;} public String getClaveB(){return claveB;}
    public String getEntidadA(){return entidadA;} public String getEntidadB(){return entidadB;}
    public long getEpisodios(){return episodios;} public long getDiferenciaMinimaSegundos(){return diferenciaMinimaSegundos;}
    public LocalDateTime getPrimera(){return primera;} public LocalDateTime getUltima(){return ultima;}
    /**
     * Returns the same unmodifiable copy on every call, so callers cannot change it.
     */
    public List<ReferenciaRegistroAnalitico> getEvidenciasMuestra(){return evidencias;}
}
