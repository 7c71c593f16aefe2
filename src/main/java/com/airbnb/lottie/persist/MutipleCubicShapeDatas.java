/*
 * Models a shape built from several CubicShapeData pieces, carrying two flags: normalized and
 * isClosed. It implements IShapeData by delegating to each piece in list order. Vertex edits stop
 * at the first piece that accepts them, and adds then run ensureIdUnique across all pieces.
 * Lookups likewise return the first match. normalize and realize move between coordinate forms,
 * while interpolateBetween and setShapeData rebuild the list from other instances, which must also
 * be MutipleCubicShapeDatas. Most methods lock this object, but ensureIdUnique, findVeretxById,
 * getVertexCount, equals, hashCode and shapeEquals do not.
 */
package com.airbnb.lottie.persist;

import android.graphics.Path;

import com.airbnb.lottie.model.content.IShapeData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.util2.AppLogger;
import app.util2.ListUtils;

public class MutipleCubicShapeDatas implements IShapeData, Serializable {
    /**
     * Public, and iterated directly by most methods. getCubicShapeDataList hands out a copy
     * instead.
     */
    public List<CubicShapeData> cubicShapeDataList = new ArrayList<>();
    public boolean normalized = false;
    public boolean isClosed = false;

    @Override
    public synchronized void addIntoPath(Path path) {
        // Each stored piece has its own closed flag set to false before drawing, so pieces append
        // as open runs. Closing happens once at the end, from isClosed.
        for (CubicShapeData cubicShapeData : cubicShapeDataList) {
            cubicShapeData.setClose(false);
            cubicShapeData.addIntoPath(path);
        }
        if (isClosed) {
            path.close();
        }
    }

    /**
     * Appends the piece, then runs ensureIdUnique over every piece, not just the new one.
     */
    public synchronized void addShapeData(CubicShapeData cubicShapeData) {
        cubicShapeDataList.add(cubicShapeData);
        ensureIdUnique();
    }

    @Override
    public synchronized boolean addVertexAfterVertexId(int vertexId, CubicCurveData vertex) {
        for (CubicShapeData data : cubicShapeDataList) {
            if (data.addVertexAfterVertexId(vertexId, vertex)) {
                ensureIdUnique();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean addVertexAfterVertexIdWithSplit(int vertexId, float percentage, int newId) {
        for (CubicShapeData data : cubicShapeDataList) {
            if (data.addVertexAfterVertexIdWithSplit(vertexId, percentage, newId)) {
                ensureIdUnique();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized IShapeData create() {
        return new MutipleCubicShapeDatas();
    }

    @Override
    public boolean ensureIdUnique() {
        boolean changed = false;
        // Asks every piece without stopping early, and returns true if any piece reported a
        // change.
        for (CubicShapeData data : cubicShapeDataList) {
            if (data.ensureIdUnique()) {
                if (!changed) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MutipleCubicShapeDatas)) return false;

        MutipleCubicShapeDatas that = (MutipleCubicShapeDatas) o;

        if (normalized != that.normalized) return false;
        if (isClosed != that.isClosed) return false;
        return cubicShapeDataList != null ? cubicShapeDataList.equals(that.cubicShapeDataList) :
                that.cubicShapeDataList == null;

    }

    @Override
    public CubicCurveData findVeretxById(int id) {
        for (CubicShapeData data : cubicShapeDataList) {
            CubicCurveData vertex = data.findVeretxById(id);
            if (null != vertex) {
                return vertex;
            }
        }
        return null;
    }

    public synchronized List<CubicShapeData> getCubicShapeDataList() {
        // Snapshot taken under the lock. The list is new, but the CubicShapeData objects in it are
        // shared.
        return new ArrayList<>(cubicShapeDataList);
    }

    @Override
    public int getVertexCount() {
        // Sum over all pieces, so an empty list gives 0.
        int result = 0;
        for (CubicShapeData data : cubicShapeDataList) {
            result += data.getVertexCount();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, keeping the two consistent.
        int result = cubicShapeDataList != null ? cubicShapeDataList.hashCode() : 0;
        result = 31 * result + (normalized ? 1 : 0);
        result = 31 * result + (isClosed ? 1 : 0);
        return result;
    }

    @Override
    public synchronized void interpolateBetween(IShapeData src1, IShapeData src2, float percentage) {
        // Both sources are cast without a check, so any other IShapeData type throws
        // ClassCastException. A normalized mismatch is only logged, and src1's flags win.
        MutipleCubicShapeDatas src1Datas = (MutipleCubicShapeDatas) src1;
        MutipleCubicShapeDatas src2Datas = (MutipleCubicShapeDatas) src2;
        if (src1Datas.normalized != src2Datas.normalized) {
            AppLogger.error("MCB", "src1 normalize:%s is not the same with src2.nor:%s",
                    src1Datas.normalized, src2Datas.normalized);
        }
        normalized = src1Datas.normalized;
        isClosed = src1Datas.isClosed();

        // Fresh pieces are made only when the size differs from src1's. For example, 2 pieces
        // against src1's 3 become 3 new empty pieces. A matching size keeps the existing objects
        // and overwrites them.
        if (this.cubicShapeDataList.size() != src1Datas.cubicShapeDataList.size()) {
            this.cubicShapeDataList.clear();

            for (int i = 0; i < src1Datas.cubicShapeDataList.size(); ++i) {
                this.cubicShapeDataList.add(new CubicShapeData());
            }
        }

        // src2 is indexed up to src1's size, so src2 needs at least as many pieces or get throws.
        for (int i = 0; i < src1Datas.cubicShapeDataList.size(); ++i) {
            CubicShapeData data1 = src1Datas.cubicShapeDataList.get(i);
            CubicShapeData data2 = src2Datas.cubicShapeDataList.get(i);
            this.cubicShapeDataList.get(i).interpolateBetween(data1, data2, percentage);
        }
    }

    @Override
    public synchronized boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public synchronized boolean isNormalized() {
        return this.normalized;
    }

    @Override
    public synchronized void normalize(int width, int height) {
        // Normalizes every piece with the same width and height and marks the whole shape
        // normalized. No check is made whether it already was.
        for (CubicShapeData data : cubicShapeDataList) {
            data.normalize(width, height);
        }
        this.normalized = true;
    }

    @Override
    public synchronized IShapeData realize(int width, int height) {
        // Works on the deep copy from clone, so this instance is unchanged. The copy's pieces are
        // realized to width and height, and the copy is marked not normalized.
        MutipleCubicShapeDatas result = (MutipleCubicShapeDatas) this.clone();
        for (CubicShapeData data : result.cubicShapeDataList) {
            data.doRealize(width, height);
        }
        result.setNormalized(false);
        return result;
    }

    @Override
    public synchronized boolean removeVertex(int id) {
        // Stops at the first piece that removes the id. Unlike the add methods, it does not call
        // ensureIdUnique afterwards.
        for (CubicShapeData data : cubicShapeDataList) {
            if (data.removeVertex(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void reset() {
        // Empties the list in place, so anyone holding the same list object sees it empty.
        this.cubicShapeDataList.clear();
        this.normalized = false;
        this.isClosed = false;
    }

    @Override
    public synchronized void setClose(boolean isClose) {
        this.isClosed = isClose;
    }

    @Override
    public synchronized void setNormalized(boolean isNormal) {
        this.normalized = isNormal;
    }

    @Override
    public synchronized void setShapeData(IShapeData src) {

        // Throws IllegalStateException for null or any other type before touching this object.
        // Otherwise the contents are replaced with copies of src's pieces.
        if (!(src instanceof MutipleCubicShapeDatas)) {
            throw new IllegalStateException("src is not MutipleCubicShapeDatas instance:" + (src != null ? src.getClass().toString() : "null"));
        }
        reset();
        for (CubicShapeData data : (((MutipleCubicShapeDatas) src).cubicShapeDataList)) {
            CubicShapeData newData = new CubicShapeData(data);
            cubicShapeDataList.add(newData);
        }
        this.normalized = src.isNormalized();
        this.isClosed = src.isClosed();
    }

    @Override
    public boolean shapeEquals(IShapeData obj) {
        if (!(obj instanceof MutipleCubicShapeDatas)) {
            return false;
        }
        MutipleCubicShapeDatas that = (MutipleCubicShapeDatas) obj;
        if (that.normalized != this.normalized) {
            return false;
        }
        if (that.isClosed != this.isClosed) {
            return false;
        }
        return ListUtils.listsEqual(this.cubicShapeDataList, that.cubicShapeDataList);
    }

    @Override
    public synchronized IShapeData clone() {
        // Each piece is copied with the CubicShapeData copy constructor, so the result shares no
        // pieces with this object.
        MutipleCubicShapeDatas result = new MutipleCubicShapeDatas();
        for (CubicShapeData data : this.cubicShapeDataList) {
            CubicShapeData newData = new CubicShapeData(data);
            result.cubicShapeDataList.add(newData);
        }
        result.normalized = this.normalized;
        result.isClosed = this.isClosed;
        return result;
    }
}
