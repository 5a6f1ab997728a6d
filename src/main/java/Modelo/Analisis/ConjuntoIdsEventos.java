/*
 * Stores a set of positive event ids as primitive ints. An open-addressing hash table with linear
 * probing answers membership, and a parallel array keeps insertion order for iteration. addInt
 * places each new id in both arrays. Before each insert, the table grows to double its size once
 * the load would pass 0.65. The set has no removal, so it can only grow or be cleared completely.
 */
package Modelo.Analisis;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Colección de identificadores de evento implementada con una tabla hash lineal
 * de primitivos y un vector insercional. Solo admite identificadores positivos;
 * el cero marca las posiciones libres de la tabla. El vector conserva el orden
 * de inserción y permite iterar sin copia alguna.
 */
public final class ConjuntoIdsEventos extends AbstractSet<Integer> {
    /**
     * The table length is always a power of two, starting at 16, so a bit mask can replace the
     * modulo when picking a slot.
     */
    private static final float FACTOR_CARGA = 0.65f;
    private static final int CAPACIDAD_MINIMA = 16;
    /**
     * A 0 marks a free slot, which is why 0 and negative ids cannot be stored.
     */
    private int[] tabla;
    /**
     * Only the first size entries hold valid ids, in insertion order.
     */
    private int[] orden;
    private int size;
    /**
     * The highest element count the current table may hold, equal to its length × 0.65.
     */
    private int umbral;

    public ConjuntoIdsEventos() {
        this(CAPACIDAD_MINIMA);
    }

    /**
     * The table is sized so the expected count fits under the load factor. For 100 ids, 100 / 0.65
     * = 153.8 rounds up to 154, giving a 256-slot table with a threshold of 166. The order array
     * starts at max(16, 100) = 100. The table stops growing at 2^30 slots.
     */
    public ConjuntoIdsEventos(int capacidadEsperada) {
        int esperada = Math.max(0, capacidadEsperada);
        int capacidadTabla = CAPACIDAD_MINIMA;
        long requerida = (long) Math.ceil(esperada / (double) FACTOR_CARGA);
        while (capacidadTabla < requerida && capacidadTabla < (1 << 30)) capacidadTabla <<= 1;
        this.tabla = new int[capacidadTabla];
        this.orden = new int[Math.max(CAPACIDAD_MINIMA, esperada)];
        this.size = 0;
        recalcularUmbral();
    }

    @Override public boolean add(Integer valor) {
        // Null is refused without error.
        if (valor == null) return false;
        return addInt(valor);
    }

    public boolean addInt(int valor) {
        if (valor <= 0) return false;
        // Growing before probing keeps at least one free slot, so the probe loop always reaches a
        // 0 and ends.
        if ((size + 1) > umbral) redimensionar(tabla.length << 1);
        int mascara = tabla.length - 1;
        int indice = mezclar(valor) & mascara;
        for (;;) {
            int actual = tabla[indice];
            if (actual == 0) {
                tabla[indice] = valor;
                asegurarCapacidadOrden(size + 1);
                orden[size++] = valor;
                return true;
            }
            // A duplicate leaves both arrays unchanged.
            if (actual == valor) return false;
            indice = (indice + 1) & mascara;
        }
    }

    @Override public boolean contains(Object valor) {
        if (!(valor instanceof Integer)) return false;
        int buscado = (Integer) valor;
        if (buscado <= 0 || size == 0) return false;
        int mascara = tabla.length - 1;
        int indice = mezclar(buscado) & mascara;
        for (;;) {
            int actual = tabla[indice];
            // Nothing is ever removed, so the probe chain has no gaps, and the first empty slot
            // proves the id is absent.
            if (actual == 0) return false;
            if (actual == buscado) return true;
            indice = (indice + 1) & mascara;
        }
    }

    @Override public int size() { return size; }
    @Override public boolean isEmpty() { return size == 0; }
    /**
     * Zeroes the arrays but keeps their current capacity and threshold.
     */
    @Override public void clear() {
        if (size == 0) return;
        java.util.Arrays.fill(tabla, 0);
        java.util.Arrays.fill(orden, 0, size, 0);
        size = 0;
    }

    /**
     * Reads orden and size live. remove is not supported.
     */
    @Override public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int indice;
            @Override public boolean hasNext() { return indice < size; }
            @Override public Integer next() {
                if (!hasNext()) throw new NoSuchElementException();
                return orden[indice++];
            }
            @Override public void remove() { throw new UnsupportedOperationException("La vista de ids de eventos no admite eliminación por iterador."); }
        };
    }

    private void asegurarCapacidadOrden(int requerida) {
        if (requerida <= orden.length) return;
        int nueva = orden.length;
        while (nueva < requerida) nueva = nueva < 1024 ? nueva << 1 : nueva + (nueva >> 1);
        orden = Arrays.copyOf(orden, nueva);
    }

    /**
     * Rehashes by walking orden rather than the old table, so iteration order stays the same. The
     * method does nothing if the new size is not larger or is not positive, which is what doubling
     * 2^30 produces once the int overflows.
     */
    private void redimensionar(int nuevaCapacidad) {
        if (nuevaCapacidad <= tabla.length || nuevaCapacidad <= 0) return;
        int[] nueva = new int[nuevaCapacidad];
        int mascara = nuevaCapacidad - 1;
        for (int i = 0; i < size; i++) {
            int valor = orden[i];
            int indice = mezclar(valor) & mascara;
            while (nueva[indice] != 0) indice = (indice + 1) & mascara;
            nueva[indice] = valor;
        }
        tabla = nueva;
        recalcularUmbral();
    }

    private void recalcularUmbral() {
        // For 16 slots, 16 × 0.65 = 10.4 truncates to 10. The floor is 1.
        umbral = Math.max(1, (int) (tabla.length * FACTOR_CARGA));
    }

    /**
     * Mixes the bits with xor-shift and multiply steps so that consecutive ids spread across slots
     * instead of clustering under the mask.
     */
    private int mezclar(int valor) {
        int x = valor;
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return x;
    }
}
