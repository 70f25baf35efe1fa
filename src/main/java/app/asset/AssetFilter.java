/*
 * Keeps two selections for asset queries, placement and asset type, each starting with every
 * listed value, and turns them into Criteria. toCriteria adds one clause per non-empty selection,
 * placement first, and leaves out any selection emptied through its setter. The setters replace a
 * selection wholesale. collectValues flattens both selections into one list, placement values
 * before types, and returns null when both are empty.
 */
package app.asset;

import app.api.Criteria;
import app.api.ErrorLog;
import app.criteria.LayerFilter;
import app.criteria.ValueCriterion;
import app.leak.model.SqlValued;
import app.location.SopPlacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssetFilter extends LayerFilter {
	private ValueCriterion undergroundFilter;
	private ValueCriterion assetTypeFilter;

	public AssetFilter() {
		undergroundFilter = new ValueCriterion(SopPlacement.KEY_FIELD);
		assetTypeFilter = new ValueCriterion(AssetType.KEY_FIELD);

		undergroundFilter.add(SopPlacement.ABOVE_GROUND);
		undergroundFilter.add(SopPlacement.UNDER_GROUND);
		assetTypeFilter.add(AssetType.HYDRANT);
		assetTypeFilter.add(AssetType.VALVE);
		assetTypeFilter.add(AssetType.OTHERS);
	}

	public Criteria toCriteria() {
		Criteria criteria = null;
		try {
			criteria = new Criteria();
			if (undergroundFilter.hasValues()) {
				criteria.add(undergroundFilter.toParams());
			}
			if (assetTypeFilter.hasValues()) {
				criteria.add(assetTypeFilter.toParams());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return criteria;
	}

	public void setUndergroundValues(SopPlacement... values) {
		try {
			undergroundFilter.clear();
			Arrays.asList(values).forEach(i -> undergroundFilter.add(i));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public void setAssetTypes(AssetType... types) {
		try {
			assetTypeFilter.clear();
			Arrays.asList(types).forEach(i -> assetTypeFilter.add(i));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public List<SqlValued> collectValues() {
		List<SqlValued> values = null;
		try {
			if (undergroundFilter.hasValues()) {
				values = new ArrayList<>();
				values.addAll(undergroundFilter.getValues());
			}

			if (assetTypeFilter.hasValues()) {
				// The list is created lazily, so it stays null unless at least one selection has
				// values.
				if (values == null) {
					values = new ArrayList<>();
				}
				values.addAll(assetTypeFilter.getValues());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return values;
	}
}
