/*
 * Save operation for entity dimension members. It registers the entity validator and fills an
 * empty internal number from the display number. On edit, it reacts to a change in the merge-node
 * flag. Turning the flag off is refused with a business exception while an offset rule or offset
 * data still refers to the organization. Turning it on adds one leaf "offset entry" view member
 * under the member's current view member, unless one is already there. After the transaction,
 * adding a member in an EB model clears the template dispense cache of its model.
 */
package kd.epm.eb.cube.dimension.saveop;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.savevalidator.EntityMemberSaveValidator;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class EntityMemberSaveOp extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntityMemberSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 如果内码为空，将编码同步为内码
		DynamicObject dyTree = e.getDataEntities()[0];
		if (StringUtils.isEmpty(dyTree.getString("number"))) {
			dyTree.set("number", dyTree.getString("shownumber"));
		}
		// Merge-node handling runs only when the inherited isAdd flag is false, that is, when an
		// existing member is saved; new members never touch offset entries here.
		if(!isAdd){
			handleOffsetEntity(e);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// 缓存数据变化
		DynamicObject savedMember = e.getDataEntities()[0];
		DynamicObject model = savedMember.getDynamicObject("model");
		// 清除模版分发缓存
		if (isAdd && isEb) {
			AppCacheServiceHelper.removeTemplateDispenseCache(getModelNumber(model.getLong("id")));
		}

	}

	private static String getModelNumber(Long modelId) {
		return MemberReader.findModelNumberById(modelId);
	}

	public String getTreeModelType() {
		return "epm_entitymembertree";
	}

	@Override
	public SysDimensionEnum getCurrentDimensionEnum() {
		return SysDimensionEnum.Entity;
	}

	/**
	 * 处理抵销维度
	 * 开启合并节点：增加抵销分录视图成员
	 * 关闭合并节点：检查抵销规则及抵销数据是否已使用
	 */
	private void handleOffsetEntity(BeginOperationTransactionArgs e){


		// Both ids come from option variables supplied by the caller; a missing variable falls
		// back to "0", which parses to 0.
		long viewId = IDUtils.toLong(this.getOption().getVariableValue("viewId", "0"));
		long viewMemberId = IDUtils.toLong(this.getOption().getVariableValue("viewMemberId","0"));

		DynamicObject dyTree = e.getDataEntities()[0];
		Long fid = dyTree.getLong("id");
		Long modelId = dyTree.getLong("model.id");
		String number = dyTree.getString("number");
		// currMergeNode carries the flag as it was before editing, defaulting to false. It is
		// compared with the value being saved to detect a switch in either direction.
		boolean oldMergerNode = Boolean.parseBoolean(this.getOption().getVariableValue("currMergeNode","false"));
		boolean newMergerNode = dyTree.getBoolean("mergernode");
		//合并节点属性是否修改
		boolean mergerNodeChanged = oldMergerNode != newMergerNode;
		if(!mergerNodeChanged){
			return;
		}
		if(oldMergerNode ){
			//合并节点 -》非合并节点

			//抵销规则是否被使用
			QFilter qFilter1 = new QFilter( "orgs.org.id" , "=" , fid );
			qFilter1.and( "model" , "=" , modelId );
			boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
			if( exists ){
				throw new KDBizException( ResManager.loadKDString( "合并节点已在抵销规则中使用，请先在抵销规则中禁用。" , "EntityMemberEdit_13" , "epm-eb-formplugin" ) );
			}

			//基准视图和编制视图，是否已经生成抵销数据
			QFilter qfModel = new QFilter("model" , "=" , modelId);
			QFilter qfId = new QFilter("cslorg" , "=" , fid );
			boolean existOffsetData = QueryServiceHelper.exists("eb_offsetentry" , new QFilter[]{qfModel , qfId});
			if(existOffsetData ){
				throw new KDBizException( ResManager.loadKDString( "合并范围组织（基准或编制视图）已生成抵销数据，不允许关闭合并节点属性。" , "EntityMemberEdit_9" , "epm-eb-formplugin" ) );
			}
		}else{
			//非合并节点 -> 合并节点

			//生成抵销实体
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate( modelId );
			// The entity dimension from the model cache supplies the dimension id written onto the
			// new view member.
			Dimension dimension = modelCache.getDimension( SysDimensionEnum.Entity.getNumber() );


			//当前实体成员信息
			DynamicObject currViewMember = BusinessDataServiceHelper
					.loadSingle( viewMemberId , "eb_viewmember" );

			// Returns when the view member already has an offset-entry child in this view, so
			// switching the flag on again does not create a second one.
			if( checkExistOffsetEntry( modelId , currViewMember.getLong( "id" ) , viewId ) ){
				return;
			}

			int maxDSeq = ViewMemberManager.getInstance().getMaxDSeq( currViewMember.getLong( "id" ) , "eb_viewmember" , viewId );
			// The child number is the entity number plus a suffix; for example, "E01" gives
			// "E01offsetentry". Its long number appends "!" and that number to the parent's, so
			// "Root!E01" gives "Root!E01!E01offsetentry".
			String offsetEntryNumber = number + "offsetentry";
			String offsetEntryName = ResManager
					.loadKDString( "抵销分录" , "ViewMemberEditPlugin_6" , "epm-eb-formplugin" );

			// The new member is a leaf one level below the parent, with source ADD and the
			// offset-entry flag set. Its sequence is one above what getMaxDSeq returns; for
			// example, 5 gives 6. Its currency is the one on the entity member being saved.
			DimensionViewMember vm = Builder.of( DimensionViewMember::new )
					.with( DimensionViewMember::setNumber , offsetEntryNumber )
					.with( DimensionViewMember::setParentId , currViewMember.getLong( "id" ) )
					.with( DimensionViewMember::setParentMemberId , currViewMember.getLong( "memberid" ) )
					.with( DimensionViewMember::setShowNumber , offsetEntryNumber )
					.with( DimensionViewMember::setName , offsetEntryName )
					.with( DimensionViewMember::setViewMembersource ,
							ViewMemberSourceEnum.ADD.getIndex() )
					.with( DimensionViewMember::setLevel , currViewMember.getInt( "level" ) + 1 )
					.with( DimensionViewMember::setLongNumber , currViewMember.getString( "longnumber" )
							+ "!" + offsetEntryNumber )
					.with( DimensionViewMember::setIsLeaf , true )
					.with( DimensionViewMember::setView , viewId )
					.with( DimensionViewMember::setDimension , dimension.getId() )
					.with( DimensionViewMember::setModel , modelId )
					.with( DimensionViewMember::setDseq , ++maxDSeq )
					.with( DimensionViewMember::setIsoffsetentry , "1" )
					.with( DimensionViewMember::setCurrency ,  dyTree.getLong("currency.id") )   //抵销维度的币别是当前币别
					.build();
			ViewMemberManager.getInstance().insertViewAndDimMember( modelId ,
					SysDimensionEnum.Entity.getNumber() ,
					viewId ,
					Collections.singletonList( vm )
			);
		}
	}

	/**
	 * 检查该视图下指定父成员是否已存在抵销分录
	 * @param modelId 体系
	 * @param parentId 父级视图成员
	 * @param viewId 视图
	 */
	private boolean checkExistOffsetEntry(long modelId, long parentId, long viewId) {
		// Matches view members of this model and view whose parent is the given view member and
		// whose isoffsetentry flag is true.
		QFilter qFilter  = new QFilter("model", "=", modelId );
		qFilter.and(new QFilter("view" , "=" , viewId ));
		qFilter.and(new QFilter("parent" , "=" , parentId ));
		qFilter.and(new QFilter("isoffsetentry" , "=" , true));

		return QueryServiceHelper.exists("eb_viewmember", new QFilter[]{qFilter});
	}

}
